/*
 * Decides whether the user counts as an adult, asking for a birth date only when the country
 * policy reports the USA or an unknown country. The age in whole years is kept in the "userAge"
 * preference, with 0 meaning not yet given, and getAge turns it into NOT_SPECIFIED, CHILD or
 * ADULT. ensureAge either answers its callback at once or opens an explanation dialog whose
 * dismissal opens a date picker; on that path the callback fires only after an accepted date.
 */
package com.renlario.stickman.widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.UIUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

public class AgeDialog {


	public enum AGE {
		NOT_SPECIFIED, CHILD, ADULT
	}

	public interface OnAgeDecided {
		void onAgeEnsured(boolean isAdult);
	}

    /**
     * Stored ages from this value up count as ADULT, any lower non-zero age as CHILD.
     */
    private static final int ADULT_AGE = 13;


    /**
     * True everywhere the age is not checked; where it is, false until an adult age is stored.
     */
    public static boolean isAdult() {
        return !shouldCheckAge() ||
                AgeDialog.getAge() == AGE.ADULT;
    }

	/**
	 * The callback may run at once, on this call, or later from the date picker; if the picked age
	 * is rejected it never runs.
	 */
	public static void ensureAge(@Nonnull Activity activity,
                                 @Nonnull OnAgeDecided ageDecidedCallback) {
		if (!shouldCheckAge()) {
			ageDecidedCallback.onAgeEnsured(true);
			return;
		}
		if (getAge() == AGE.NOT_SPECIFIED) {
			show(activity, ageDecidedCallback);

		} else {
			ageDecidedCallback.onAgeEnsured(getAge() == AGE.ADULT);
		}
	}

	private static boolean shouldCheckAge() {
		return CountryPolicy.isUSA()
				|| CountryPolicy.isUnknown();
	}

	public static AGE getAge() {
		// A missing key reads as 0, that is NOT_SPECIFIED.
		int age = PrefUtils.getInt("userAge", 0);
		if (age == 0) {
			return AGE.NOT_SPECIFIED;
		} else {
			return age >= ADULT_AGE ? AGE.ADULT : AGE.CHILD;
		}
	}


	/**
	 * Whatever closes this dialog leads to setBirthday; the neutral button opens the privacy
	 * policy page in a browser through startActivitySafely.
	 */
	private static void show(@Nonnull final Activity activity,
			final OnAgeDecided ageDecidedCallback) {
		MaterialDialog.Builder b = new MaterialDialog.Builder(
				activity);
		b.title(R.string.age_request_title)
				.content(R.string.age_request_summary)
				.positiveColor(
						activity.getResources().getColor(
								R.color.bright_blue))
				.positiveText(android.R.string.ok)
                .neutralColor(activity.getResources().getColor(
                        com.lansatro.commons.R.color.light_grey))
				.neutralText(R.string.privacy_policy)
				.onNeutral(
						(d, which) -> {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					        browserIntent.setData(Uri.parse("https://policy.example/privacy"));
							EnvUtils.startActivitySafely(
                                    activity,
                                    browserIntent);
						});

		MaterialDialog ageDialog = b.build();
		ageDialog.setOnDismissListener(
				dialog -> setBirthday(activity,
						ageDecidedCallback));
		ageDialog.show();
	}

	/**
	 * Public, so it can also be called on its own; a null callback is allowed and skipped.
	 */
	public static void setBirthday(
            @Nonnull final Activity activity,
			final OnAgeDecided ageDecidedCallback) {
		DatePickerDialog.OnDateSetListener ondate = (view, year, monthOfYear,
				dayOfMonth) -> {
		Calendar birthday = Calendar.getInstance();
		birthday.set(year, monthOfYear, dayOfMonth);
		Calendar cal = Calendar.getInstance();
		Date d = cal.getTime();
		// Milliseconds from the picked date to now; future dates give a negative value, taken as
		// age 0.
		long diff = d.getTime() - birthday.getTime().getTime();
		// Whole years count 365 days each, ignoring leap days: 4,800 days gives 4800 / 365 = 13.
		int age = diff < 0 ? 0 : (int) (diff / (1000l * 60 * 60 * 24 * 365));
		// Ages 0 to 3, which includes today's date and future dates, only show a toast: nothing is
		// stored, the callback is skipped and the picker is not reopened here.
		if (age <= 3) {
			UIUtils.niceToast(R.string.age_request_summary);
		} else {
			PrefUtils.writeInt("userAge", age);
			UIUtils.niceToast(String.format(
					Locale.getDefault(),
					activity.getString(R.string.age_request_set), age));
			if (ageDecidedCallback != null) {
				ageDecidedCallback.onAgeEnsured(getAge() == AGE.ADULT);
			}
			String category = "age_set_"
					+ (getAge() == AGE.ADULT ? "adult" : "kid");
		}
		};
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				ondate, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		// The picker starts on today's date, which would be rejected, with years limited from 1930
		// to the current year.
		datePickerDialog.setYearRange(1930, calendar.get(Calendar.YEAR));
		datePickerDialog.setCancelText("");
		datePickerDialog
				.setScrollOrientation(DatePickerDialog.ScrollOrientation.HORIZONTAL);
		datePickerDialog.showYearPickerFirst(true);
		// Uses the platform fragment manager, not a support-library one.
		datePickerDialog.show(activity.getFragmentManager(), "agePicker");
	}

}

/*
 * Screen that builds a pack archive from the user's custom items. On start it empties the
 * exported-items folder, copies into it every custom item of the user-defined pack on an IO
 * thread, and only then attaches a SlotsFragment2 that lists that folder. The user enters a name
 * and a version and picks a logo image. A click or a long click runs PackBuilder off the main
 * thread, with or without a key, using the files the fragment reports. The result is either an
 * install prompt for the new .atp file or a dialog showing the derived password. The copy
 * subscription, the logo bitmap and the two folders are shared across these callbacks.
 */
package com.renlario.stickman.features.packcreator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlario.stickman.EntryActivity;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.skeleton.SlotsFragment2;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.pack.PackMeta;
import com.renlario.stickman.units.manifest.pack.UserDefinedPack;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.fingerpaint.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for creating pack of different items
 */

public class CreatePackActivity extends BaseActivity {
    private static final String TAG = "packcreator";
    /**
     * Request code for the image picker, checked again in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 42;
    private EditText mName;
    private EditText mVersion;
    private ImageView mPickLogo;
    /**
     * Decoded logo, kept so onStart can show it again and doCreatePack can write it. validate
     * requires it to be non-null.
     */
    private Bitmap mLogoBitmap;
    private SlotsFragment2 mSlotsFragment;
    private Button mDoCreate;
    private Button mLoad;
    /**
     * Destination folder where PackBuilder writes the finished .atp file.
     */
    private File mDstPackDir;
    /**
     * Staging folder that holds the copied item files. The slot list reads from it and PackBuilder
     * builds in it.
     */
    private File mSrcItemsDir;
    private RecyclerView mItemsList;
    private TextView mSD;
    /**
     * Handle to the startup copy, kept so onDestroy can cancel it.
     */
    private Disposable mCopyDisposable;

    /**
     * Two runs of lowercase letters joined by one dot. For example, "lala.test" matches, while
     * "Lala.test", "lala" and "a.b.c" do not. The same check gates the build in validate.
     */
    private Pattern mNamePattern = Pattern.compile("^[a-z]+\\.[a-z]+$");

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pack_creator1);

        mName = (EditText) findViewById(R.id.pack_creator_name);
        mVersion = (EditText) findViewById(R.id.pack_creator_version);
        mPickLogo = (ImageView) findViewById(R.id.pack_creator_logo);
        mDoCreate = (Button) findViewById(R.id.pack_creator_apply);
        mLoad = (Button) findViewById(R.id.pack_creator_load);
        mSD = (TextView) findViewById(R.id.pack_creator_sd);

        mPickLogo.setOnClickListener((v) -> pickFromAlbums());

        mSD.setText(StickmanApp.EXPORTED_ITEMS);

        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Colours the name white only while the whole text matches the pack-name pattern,
                // as live feedback before validate enforces it.
                Matcher matcher = mNamePattern.matcher(s);
                mName.setTextColor(matcher.matches() ? Color.WHITE : Color.RED);
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // A normal click builds an unprotected pack, because a null key makes PackBuilder return
        // an empty password.
        mDoCreate.setOnClickListener(cl -> onCreatePackRequested(null));
        // A long click asks for a key first and then builds a password-protected pack. Returning
        // true consumes the long press, so the normal click does not also fire.
        mDoCreate.setOnLongClickListener(cl -> {onCreateProtectedPackRequested(); return true;});

        mLoad.setVisibility(View.GONE);

        try {
            mSrcItemsDir = new File(StickmanApp.EXPORTED_ITEMS);
            mSrcItemsDir.mkdirs();
            // Emptying the staging folder on every start makes the list and the pack hold only
            // what the copy below puts there.
            FileUtils.cleanDirectory(mSrcItemsDir);

            mDstPackDir = new File(StickmanApp.APP_DIR);
            mDstPackDir.mkdirs();

            // The fragment is created only in the completion callback, after all copies finish, so
            // its first reload sees the copied files. If the copy fails, showError runs and no
            // list is attached.
            mCopyDisposable = copyUserDefinedPack(() -> {
                mSlotsFragment = new SlotsFragment2();
                mSlotsFragment.setup(mSrcItemsDir, null, null, true);
                getSupportFragmentManager().beginTransaction().add(R.id.pack_creator_list_cont, mSlotsFragment).commit();
                mSlotsFragment.reloadAll();
            });

        } catch (final IOException e) {
            // Failing to create or clean the folders ends the screen after a toast, since nothing
            // later can work without them.
            e.printStackTrace();
            Toast.makeText(this, com.evrivel.animation.hero.maker.R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mCopyDisposable != null) {
            // Disposing cancels the copy, so its completion callback never adds a fragment or
            // shows a toast on a destroyed activity.
            mCopyDisposable.dispose();
        }
        super.onDestroy();
    }

    private void onDebugClick(final View view) {
        debugAllCustoms();
    }

    private void debugAllCustoms() {
        Manifest.getInstance().getPack("@").itemsObservable()
                .subscribeOn(Schedulers.io())
                .doOnNext(item -> doCopyFile(item))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mSlotsFragment.reloadAll();
                    Log.d(TAG, "copied all");
                })
                .subscribe();
    }

    private void onCreateProtectedPackRequested() {
        final EditText et = new EditText(this);
        et.setHint("Paste the key here, it looks like aee5bcdc15f1c065");
        new MaterialDialog.Builder(this)
                .customView(et, false)
                .title("Creating password-protected pack")
                .iconRes(android.R.drawable.ic_dialog_alert)
                .onPositive((dialog, which) -> {
                            final String mKey = et.getText().toString();
                            // An empty entry starts no build. A non-empty key is trimmed before it
                            // is passed on.
                            if (!TextUtils.isEmpty(mKey)) {
                                onCreatePackRequested(mKey.trim());
                                dialog.dismiss();
                            }
                        }
                )
                .positiveText(android.R.string.ok)
                .build()
                .show();
    }

    /**
     * Streams the user-defined pack's items, keeps only CUSTOM ones and copies each on an IO
     * thread. It then reports the total on the main thread and runs onDone.
     */
    private Disposable copyUserDefinedPack(final Runnable onDone) {
        return UserDefinedPack.make().itemsObservable()
                .filter(item -> item.mType == Manifest.Item.TYPE.CUSTOM)
                .subscribeOn(Schedulers.io())
                .doOnNext(item -> doCopyFile(item))
                .count()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                            Toast.makeText(this,
                                    String.format(Locale.getDefault(), "Copied %d items", count),
                                    Toast.LENGTH_SHORT).show();
                            if (onDone != null) {
                                onDone.run();
                            }
                        },
                        error -> showError(error)
                );
    }

    private void doCopyFile(final Manifest.Item item) throws IOException {
        final File src = new File(item.getFullPath());
        // The target keeps only the source file name, so two items with the same file name go to
        // the same destination file.
        final File dst = new File(mSrcItemsDir, src.getName());
        if (src.exists()) {
            FileUtils.copyFile(src, dst, true);
            Log.d(TAG, "copied " + src.getName());
        } else {
            Log.e(TAG, "can't copy item " + item.makeFullName());
        }
    }


    /**
     * Builds the pack on an IO thread. Any exception, including validate's IllegalStateException,
     * reaches showError on the main thread.
     */
    private Disposable onCreatePackRequested(@Nullable final String key) {
        return Observable
                .fromCallable(() -> doCreatePack(mSrcItemsDir, mDstPackDir, key))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> showSuccess(result),
                        error -> showError(error)
                );
    }

    private void showSuccess(final Pair<File, String> result) {
        // An empty password means the pack was built without a key, so the user is offered
        // installation. Otherwise the derived password is shown.
        if (TextUtils.isEmpty(result.second)) {
            showPackInstallDialog(result.first);
        } else {
            showPassword(result.second);
        }
    }

    private void showError(final Throwable t) {
        Log.e(TAG, "packbuild", t);
        // Throwables without a message still produce readable dialog text.
        final String message = TextUtils.isEmpty(t.getMessage()) ? "Unknown error" : t.getMessage();
        new MaterialDialog.Builder(this)
                .title(com.evrivel.animation.hero.maker.R.string.error)
                .content(message)
                .build()
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Puts the already chosen logo back into the view after the activity was stopped and
        // started again.
        if (mLogoBitmap != null) {
            mPickLogo.setImageBitmap(mLogoBitmap);
        }
    }

    private void pickFromAlbums() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        EnvUtils.startActivityForResultSafely(this, intent, REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Acts only on a successful pick from this screen's own request that returned a content
        // Uri. A cancelled pick leaves the previous logo in place.
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

            Observable.just(data.getData())
                    .subscribeOn(Schedulers.computation())
                    .map(uri -> BitmapUtils.getReasonableBitmap(data.getData(), 400, 400, null))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        mPickLogo.setImageBitmap(bitmap);
                        mLogoBitmap = bitmap;
                    }, error -> showError(error));
        }
    }

    /**
     * Throws IllegalStateException with a user-facing message on the first failed check, in this
     * order: version, then name, then logo.
     */
    private void validate() {
        try {
            // Both "0" (parses, but below 1) and "abc" (NumberFormatException) end in the same
            // "Illegal version code" message.
            final int vers = Integer.parseInt(mVersion.getText().toString());
            if (vers < 1) {
                throw new IllegalStateException("Illegal version code");
            }
        } catch (final NumberFormatException e) {
            throw new IllegalStateException("Illegal version code");
        }

        if (!mNamePattern.matcher(mName.getText()).matches()) {
            throw new IllegalStateException("Illegal pack name. Should be in format \"lala.test\"");
        }

        if (mLogoBitmap == null) {
            throw new IllegalStateException("Poster is missing");
        }
    }

    /**
     * Validates the form, fills the pack metadata from the name and version fields, and hands the
     * fragment's file list, logo and key to PackBuilder. The result is the built file and the
     * password string.
     */
    private Pair<File, String> doCreatePack(final File srcDir, final File dstDir, final @Nullable String key) throws Exception {
        validate();
        PackMeta meta = new PackMeta();
        meta.mAuthor = "<author>";
        meta.mSysName = mName.getText().toString();
        // The display name is the same as the system name. For "lala.test", both are "lala.test".
        meta.mHumanName = meta.mSysName;
        // Parsing here cannot fail, because validate already accepted this same text.
        int version = Integer.parseInt(mVersion.getText().toString());
        meta.version = version;

        PackBuilder builder = new PackBuilder(srcDir, dstDir);
        // Uses the fragment's current file list, so slots deleted through the context menu are
        // left out.
        builder.addItems(mSlotsFragment.getAllFiles());
        builder.setMeta(meta);
        builder.setLogo(mLogoBitmap);
        builder.setKey(key);
        return builder.build();
    }

    /**
     * Shows the hex password from PackBuilder inside an EditText in a plain dialog.
     */
    private void showPassword(final String password) {
        final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        final EditText edKey = new EditText(this);
        edKey.setText(password);
        alertDialog.setView(edKey);
        alertDialog.setTitle(R.string.pack_password_long);
        alertDialog.setIcon(android.R.drawable.star_on);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        alertDialog.create().show();
    }

    private void showPackInstallDialog(final File result) {
        // Builds the file name from the name field plus ".atp", the same pattern PackBuilder uses
        // for the archive.
        final String message = String.format(Locale.getDefault(), "Pack %s is ready. Install it?", mName.getText().toString() + ".atp");

        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    final Intent intent = new Intent(CreatePackActivity.this, EntryActivity.class);
                    // Hands the built file to EntryActivity as a file Uri and closes this screen
                    // once the user confirms.
                    intent.setData(Uri.fromFile(result));
                    startActivity(intent);
                    dialog.dismiss();
                    finish();
                })
                .build()
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final Intent intent = new Intent();
        // Each list row's tag must be non-null. Its string is carried in the menu item's Intent so
        // that onContextItemSelected knows which item was pressed.
        intent.putExtra("name", v.getTag().toString());
        menu.add(0, 0, 0, getString(com.evrivel.animation.hero.maker.R.string.delete)).setIntent(intent);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final String name = item.getIntent().getStringExtra("name");
        // Item id 0 is the only entry added in onCreateContextMenu. It removes the named item
        // through the fragment.
        if (item.getItemId() == 0) { // delete
            mSlotsFragment.delete(name);
        }
        return true;
    }
}

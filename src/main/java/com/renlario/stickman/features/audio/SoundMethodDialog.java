/*
 * Dialog for choosing the sound source: delete the existing audio, record a voice, use a built-in
 * song or pick a file. Voice and music choices are posted to SoundMakerActivity as EventBus events
 * and the dialog then dismisses. Delete and cancel finish the host activity instead. Voice first
 * checks RECORD_AUDIO through EasyPermissions; if the permission has to be requested, a later
 * grant posts the same event. The song list stays hidden until the music button is pressed.
 */
package com.renlario.stickman.features.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.FeatureFlags;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.utils.AudioUtils;
import com.renlario.stickman.utils.Crash;
import com.renlario.stickman.utils.filepicker.ExFilePickerActivity;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressLint("ValidFragment") public class SoundMethodDialog extends DialogFragment
    implements EasyPermissions.PermissionCallbacks {

  private static final String[] mAuidioPermission = { Manifest.permission.RECORD_AUDIO };
  private static final int REQUEST_AUDIO = 1;
  /**
   * Same marker as the literal ":pick" used in the adapter and the item click handler.
   */
  private static final String PICK_SUBST = ":pick";
  private View mRoot;
  private AudioManager mAudioManager = AudioManager.getInstance();
  private MusicAdapter mAdapter;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAdapter = new MusicAdapter();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRoot = LayoutInflater.from(getActivity()).inflate(R.layout.audio_method, null);
    return mRoot;
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle(getString(R.string.add_audio));
    // Touching outside does not close the dialog, so leaving it goes through cancel or a choice.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * Cancelling the chooser closes the whole sound maker as well.
   */
  @Override public void onCancel(DialogInterface dialog) {
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    Button delete = (Button) mRoot.findViewById(R.id.audio_method_delete);
    Button voice = (Button) mRoot.findViewById(R.id.audio_method_voice);
    voice.setVisibility(FeatureFlags.USE_VOICE_REC ? View.VISIBLE : View.INVISIBLE);
    Button music = (Button) mRoot.findViewById(R.id.audio_method_music);
    ListView list = (ListView) mRoot.findViewById(R.id.audio_method_list);
    list.setAdapter(mAdapter);
    list.setVisibility(View.GONE);

    list.setOnItemClickListener((parent, view1, position, id) -> {
      // The first element of the pair is the key; the second is only the display label.
      String name = mAdapter.getItem(position).first;
      // The pick entry opens the file picker limited to supported audio extensions; its result
      // arrives in onActivityResult.
      if (":pick".equals(name)) {
        Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
        intent.putExtra("pick_item_action", "audio");
        intent.putExtra("extensions", AudioUtils.SUPPORTED_FORMATS);
        startActivityForResult(intent, SoundMakerActivity.PICK_MUSIC_REQUEST);
      } else {
        try {
          // Resolves the built-in song key to a file path. On IOException the error is reported
          // and a toast shown; the finally block dismisses the dialog in either case.
          String path = AudioManager.ensureEmbeddedSong(name);
          EventBus.getDefault().post(new SoundMakerActivity.PrepareMusicEvent(path));
        } catch (IOException e) {
          e.printStackTrace();
          Crash.report(e);
          Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        } finally {
          dismiss();
        }
      }
    });

    // Delete is offered only when the original scene has some audio.
    if (mAudioManager.hasNothing(originalAudio())) {
      delete.setVisibility(View.GONE);
    } else {
      delete.setOnClickListener(v -> {
        // Clears audio on the original scene directly, not on the movie, then dismisses and closes
        // the activity without going through apply.
        mAudioManager.setModeNoAudio(originalAudio());
        dismiss();
        if (getActivity() != null) {
          getActivity().finish();
        }
      });
    }

    voice.setOnClickListener(v -> {
      // Without the permission a request is started and the dialog stays open;
      // onPermissionsGranted finishes the choice.
      if (requirePermission(mAuidioPermission, REQUEST_AUDIO)) {
        EventBus.getDefault().post(new SoundMakerActivity.PrepareVoiceEvent(true));
        dismiss();
      }
    });

    music.setOnClickListener(v -> {
      list.setVisibility(View.VISIBLE);
      music.setVisibility(View.GONE);
    });
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SoundMakerActivity.PICK_MUSIC_REQUEST && resultCode == Activity.RESULT_OK) {
      String filePath = data.getStringExtra("file_path");
      String title = data.getStringExtra("file_name");
      // Only the picked file's path is passed on to the activity.
      EventBus.getDefault().post(new SoundMakerActivity.PrepareMusicEvent(filePath));
      dismiss();
    }
  }

  private boolean requirePermission(String[] perms, int requestId) {
    // Returns true at once if already granted; otherwise starts the request with a rationale and
    // returns false.
    if (EasyPermissions.hasPermissions(getContext(), perms)) {
      return true;
    } else {
      EasyPermissions.requestPermissions(this, getString(com.lansatro.commons.R.string.rationale_ask), requestId, perms);
      return false;
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
    // onPermissionsDenied on this dialog.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override public void onPermissionsGranted(int requestCode, List<String> perms) {
    if (requestCode == REQUEST_AUDIO) {
      // Rechecks the whole permission set before posting the voice event.
      if (EasyPermissions.hasPermissions(getContext(), mAuidioPermission)) {
        EventBus.getDefault().post(new SoundMakerActivity.PrepareVoiceEvent(true));
        dismiss();
      }
    }
  }

  @Override public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    // The toast lists each denied permission on its own line.
    StringBuilder sb = new StringBuilder("Permission denied: ");
    for (String perm : perms) {
      sb.append(perm);
      sb.append("\n");
    }
    Toast.makeText(getContext(), sb, Toast.LENGTH_SHORT).show();
  }

  private AudioData originalAudio() {
    return SceneManager.getInstance().getCurrentScene().mAudioData;
  }

  class MusicAdapter extends BaseAdapter {
    /**
     * Pairs of key and display label, shown in insertion order.
     */
    List<Pair<String, String>> mData = new LinkedList<>();

    MusicAdapter() {
      update();
    }

    void update() {
      // Cleared first so repeated update calls do not duplicate entries.
      mData.clear();

      mData.add(new Pair<>("adventure", getString(R.string.music_name_adventure)));
      mData.add(new Pair<>("mcdonald", getString(R.string.music_name_mcdonald)));
      mData.add(new Pair<>("playful", getString(R.string.music_name_playful)));
      mData.add(new Pair<>("space", getString(R.string.music_name_space)));
      // The last row is the marker entry that opens the file picker.
      mData.add(new Pair<>(":pick", getString(R.string.music_pick)));
    }

    @Override public int getCount() {
      return mData.size();
    }

    @Override public Pair<String, String> getItem(int position) {
      return mData.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row view is reused; a new one is inflated only when none is given.
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.music_list_elem, null);
      }
      ((TextView) convertView.findViewById(R.id.music_elem_list_text)).setText(getItem(position).second);
      return convertView;
    }
  }
}

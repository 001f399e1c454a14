/*
 * Landing screen for the skeleton editor, offering three ways into SkeletonActivity: a blank
 * scene, a saved slot, or a bundled template. Each way builds an Intent with a "new" or "load"
 * action and extras, hands it to the UnitDrawingScene singleton's processLoad, and then starts the
 * editor. Templates ship as a raw zip resource. The adapter unpacks it into the templates
 * directory when the bundled version is newer, then lists the .ati files as thumbnails. The unlock
 * flag from Stuff.sPurchasesInterface decides which templates are locked, and it is re-read on
 * create, start and activity result. Saved slots and their delete, copy and share actions belong
 * to SlotsFragment2.
 */
package com.renlario.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.renlario.stickman.editor2.AppStatic;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class EditorLandingActivity extends BaseActivity {

	@Deprecated
	public static final String ACTION_RESTORED_BACKUP = "restored";
	@Deprecated
    public static final String EXTRA_RESTORED_BACKUP = "extra_restored";
	
	private TemplatesAdapter mTemplatesAdapter;
	private SlotsFragment2 mSlots;
	/**
	 * Pixel size from template_icon_size, used as the minimum width and height of every template
	 * cell and lock image.
	 */
	private int TEMPLATES_COL_WIDTH;
	/**
	 * Unlock flag from the purchases interface; it keeps its last value (false at first) whenever
	 * Stuff.sPurchasesInterface is null.
	 */
	private boolean mUnlocked;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.landing_editor);

		// Runs before the adapter exists, so here it only sets mUnlocked; the null check inside
		// skips the refresh, and the adapter reads the flag later at bind time.
		updateTemplatesState();

		
		// getDimension returns pixels as a float and the cast truncates, e.g. 72.6 becomes 72.
		TEMPLATES_COL_WIDTH = (int) getResources().getDimension(R.dimen.template_icon_size);
		
		// Constructing the adapter unpacks the templates if needed and scans the directory, on the
		// main thread, before the list is attached.
		mTemplatesAdapter = new TemplatesAdapter();
		
		// The list is built in code and added to rv_container at full width, wrapping its height,
		// with a vertical linear layout.
		RecyclerView rv = new RecyclerView(this);
		FrameLayout fl = (FrameLayout) findViewById(R.id.rv_container);
		fl.addView(rv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		rv.setAdapter(mTemplatesAdapter);
		rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mSlots = (SlotsFragment2) getSupportFragmentManager().findFragmentById(R.id.open_item_frag);
        File mainDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        File mainDirRO = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);
        // setup receives the writable custom-items directory, a read-only one and click callbacks,
        // of which only onItemClick acts.
        mSlots.setup(mainDir, mainDirRO, new SlotsFragment2.OnSlotClickListener() {
            @Override
            public void onSlotClick(int position) {

            }

            @Override
            public void onSlotLongClick(int position) {

            }

            @Override
            public void onItemClick(int position, String item) {
                Intent intent = new Intent();
                intent.setAction("load");
                // The path is the item inside the fragment's mInitDir, e.g. item a under directory
                // D gives D/a.
                intent.putExtra("load_path", new File(mSlots.mInitDir, item).getAbsolutePath());
                try {
                    // The scene singleton is loaded before the editor starts; if processLoad
                    // throws, SkeletonActivity is not opened and only an Error toast appears.
                    UnitDrawingScene.getInstance().processLoad(intent);
                    startActivity(new Intent(EditorLandingActivity.this, SkeletonActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(EditorLandingActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemLongClick(int position, String item, String tag) {

            }
        }, true);
		
		final Activity context = this;
		((Button)findViewById(R.id.land_editor_new)).setOnClickListener( v -> {

            // new button
            Analytics.event("constructor", "constructor_from_scratch", "");
            Intent intent = new Intent();
            // The new action carries no extras; it follows the same load-then-start order, with a
            // toast on failure.
            intent.setAction("new");

            try {
                UnitDrawingScene.getInstance().processLoad(intent);
                context.startActivity(new Intent(EditorLandingActivity.this, SkeletonActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
            }
        });

        ((Button)findViewById(R.id.offer_purchase)).setText(Html.fromHtml(getString(R.string.offer_full_slots)));
        // The offer button and every locked template both go through purchase().
        findViewById(R.id.offer_purchase).setOnClickListener(v -> purchase(this));

        Analytics.screenView("editorMenu");

	}
	
	private boolean onDebugLoadLongClick(View v) {
		mSlots.debugLoadFrom();
		return true;
	}
	
	public void openTemplate(String name) {

        Analytics.event("constructor", "constructor_template_chosen", name);
        Intent intent = new Intent();
        intent.setAction("load");
        // Only the template's file name, such as snowman.ati, is passed, under load_template
        // instead of load_path.
        intent.putExtra("load_template", name);
        try {
            UnitDrawingScene.getInstance().processLoad(intent);
            startActivity(new Intent(EditorLandingActivity.this, SkeletonActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(EditorLandingActivity.this, "Error", Toast.LENGTH_SHORT).show();
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing on every start lets a purchase made while this screen was stopped update both
        // the template locks and the slots fragment.
        updateTemplatesState();
        mSlots.updatePurchasesState();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		updateTemplatesState();
        mSlots.updatePurchasesState();
	}

    /**
     * Reads the unlock flag and redraws every template cell; returns early when no purchases
     * interface is installed.
     */
    private void updateTemplatesState() {

        if (Stuff.sPurchasesInterface == null) {
            return;
        }

        mUnlocked = Stuff.sPurchasesInterface.isUnlocked("");

        if (mTemplatesAdapter != null) mTemplatesAdapter.notifyDataSetChanged();

    }

	/**
	 * Shows each .ati file in the templates directory as a thumbnail cell. A fixed set of free
	 * names binds unlocked whatever mUnlocked says.
	 */
	private class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {
		
		private File mTemplatesDir = new File(AppStatic.TEMPLATES_DIR);
		private List<String> mTemplates = new LinkedList<String>();
		private HashSet<String> mUnlockedTemplates = new HashSet<String>();
		
		/**
		 * Order matters: the archive is unpacked before update() lists the directory, so a first
		 * run shows the new templates.
		 */
		private TemplatesAdapter() {
			copyTemplatesIfNeeded();
			update();
			// The six free templates are matched by exact file name against directory entries.
			mUnlockedTemplates.add("aaa_sword.ati");
			mUnlockedTemplates.add("ab_simple.ati");
			mUnlockedTemplates.add("color2.ati");
			mUnlockedTemplates.add("snowman.ati");
			mUnlockedTemplates.add("naked.ati");
			mUnlockedTemplates.add("stone_dummy.ati");
		}
		
		private boolean needToUnpack() {
			
			if (!(mTemplatesDir.exists() && mTemplatesDir.isDirectory() )) {
				return true;
			}
			
			File[] versionFiles = mTemplatesDir.listFiles(f -> f.getName().endsWith(".version"));
							
			if (versionFiles == null || versionFiles.length == 0) {
				return true;
			}
			
			String localV = versionFiles[0].getName().replace(".version", "");
			int localVCode = Integer.parseInt(localV);
			Log.i("Editor templates", "local: " + localVCode);
			
			InputStream raw = getResources().openRawResource(R.raw.templates);
			try {
				Set<String> archiveStuff = ZipUtils.findWithExtension(raw, ".version");
				if (! archiveStuff.isEmpty()) {
					String archiveV = archiveStuff.iterator().next().replace(".version", "");
					int archiveVCode = Integer.parseInt(archiveV);
					Log.i("Editor templates", "archive: " + archiveVCode);
					if (archiveVCode > localVCode) return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			} finally {
				IOUtils.closeQuietly(raw);
			}
			
			return false;
		}
		
		/**
		 * Unpacks only when the archive's version number exceeds the local one, e.g. archive 5
		 * over local 4 unpacks, while 5 over 5 skips.
		 */
		private void copyTemplatesIfNeeded() {
			int archiveV = 0;
			int localV = 0;

            // 1. version.txt from templates.zip -> archiveV
            // 2. version.txt from ~/templates -> localV
            // 3. check if any needed ?
            // 4. copy templates.zip from raw to ~/templates
            // 5. unzip
            // 6. delete temp file
			
			InputStream is = null;
			// Any failure here, such as a missing or non-numeric version.txt in the archive,
			// leaves archiveV at 0, which normally makes the check below skip unpacking.
			try {
				is = getResources().openRawResource(R.raw.templates);
				ByteArrayOutputStream verFile = ZipUtils.fetchFileAsByteArray(is, "version.txt");
				Scanner sc = new Scanner(verFile.toString());
				archiveV = sc.nextInt();

				// the local version is only read once the archive version is known
				File localVF = new File(mTemplatesDir, "version.txt");
				if (localVF.exists()) {
					Scanner sc2 = new Scanner(localVF);
					try {
						localV = sc2.nextInt();
					} finally {
						sc2.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(is);
			}

		    // A missing local version.txt leaves localV at 0, so a first run unpacks whenever the
		    // archive version is positive.
		    if (archiveV <= localV) {
                Log.d("templates", "skipping " + archiveV + " " + localV);
                return;
            }
			
			if (!mTemplatesDir.exists()) mTemplatesDir.mkdirs();
			
			// The raw stream is copied to a temporary zip file because unpackAll takes a file
			// path, not a stream.
			File tmp = new File(mTemplatesDir, "templates.zip");
			
			InputStream rawStream = getResources().openRawResource(R.raw.templates);
			try {
				
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					IOUtils.copyLarge(rawStream, out);
				} finally {
					out.close();
				}
				ZipUtils.unpackAll(tmp.getAbsolutePath(), mTemplatesDir.getAbsolutePath());
				tmp.delete();

			} catch (Exception e) {
				e.printStackTrace();
				tmp.delete();
				// Removing the local version.txt makes the next run read localV as 0 and unpack
				// again.
				new File(mTemplatesDir, "version.txt").delete();
			} finally {
				IOUtils.closeQuietly(rawStream);
			}
		}

		/**
		 * Rebuilds mTemplates from the directory's .ati names. File.list returns null for a
		 * missing directory, which leaves the list empty, and it gives no ordering guarantee.
		 */
		private void update() {
			mTemplates.clear();
			
			try {
				String[] files = mTemplatesDir.list();
				if (files != null) {
					for (String f : files) {
						if (!f.endsWith(".ati")) continue;
						mTemplates.add(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The image fields are filled by onCreateViewHolder, not by this constructor.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {

    		ImageView mImg;
    		ImageView mLock;
    		
    	    public ViewHolder(View itemView) {
    	        super(itemView);
    	    }
    	    
    	}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// With a null parent, the width and height set on the template_item root are not
			// applied.
			View root = LayoutInflater.from(EditorLandingActivity.this).inflate(R.layout.template_item, null);
			
			ViewHolder holder = new ViewHolder(root);
			holder.mImg = (ImageView) root.findViewById(R.id.template_icon);
			holder.mLock = (ImageView) root.findViewById(R.id.template_lock);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			
			// Holders are recycled, so sizes are set again on every bind to keep each cell at
			// least TEMPLATES_COL_WIDTH square.
			holder.itemView.setMinimumHeight(TEMPLATES_COL_WIDTH);
			holder.itemView.setMinimumWidth(TEMPLATES_COL_WIDTH);
			
			holder.mLock.setMinimumHeight(TEMPLATES_COL_WIDTH);
			holder.mLock.setMinimumWidth(TEMPLATES_COL_WIDTH);
			
			final String name = mTemplates.get(position);

			Bitmap bmp = null;
			try {
				
	            BitmapFactory.Options opt = new BitmapFactory.Options();

	            if (!EnvUtils.isTablet()) {
	                // ВНИМАНИЕ: для телефона превьюшки уменьшаем для экономии памяти
	                opt.inSampleSize = 2;
	            }

				// The thumbnail is the thumb.png entry read from inside the .ati file; with
				// inSampleSize 2, a 256x256 image decodes to 128x128.
				bmp = ZipUtils.getBitmap(mTemplatesDir + "/" + name, "thumb.png", opt);
				
				// With mUnlocked false, snowman.ati binds unlocked and any name outside the free
				// set binds locked; with mUnlocked true, nothing is locked.
				final boolean reallyLocked = !mUnlocked && !mUnlockedTemplates.contains(name);
				
				holder.mImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.mImg.setImageBitmap(bmp);
				// The listener captures this bind's name and lock state, so each rebind of a
				// recycled holder replaces it.
				holder.mImg.setOnClickListener(v -> {
                    if (reallyLocked) {
                        purchase(EditorLandingActivity.this);
                    } else {
                        openTemplate(name);
                    }
                });
			
				// Lock visibility and the pale filter are set in both states to clear whatever a
				// previous bind left.
				holder.mLock.setVisibility(reallyLocked ? View.VISIBLE : View.GONE);
				holder.mImg.setColorFilter(reallyLocked ? GraphicUtils.sPaleFilter : null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public int getItemCount() {
			return mTemplates.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
	}
	
	/**
	 * Each item carries an Intent whose name is the view's tag string, so the view needs a tag;
	 * ids 0, 1 and 2 are mapped in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Intent i = new Intent();
		i.putExtra("name", v.getTag().toString());
		menu.add(0, 0, 0, getString(R.string.delete)).setIntent(i);
	    menu.add(0, 1, 0, getString(R.string.copy)).setIntent(i);
	    menu.add(0, 2, 0, getString(R.string.share)).setIntent(i);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		final String name = item.getIntent().getStringExtra("name");
		
		// Unknown ids match no case but are still reported as handled.
		switch (item.getItemId()) {
			case 0:
				mSlots.delete(name);
				break;
			case 1:
				mSlots.copy(name);
				break;
			case 2:
				mSlots.share(name);
				break;
		}
		
		return true;
	}

	public static void purchase(Activity context) {
		Intent bintent = new Intent();

        // The class name depends on the build type and goes into the ComponentName as written,
        // inside this app's own package.
        String s = BuildType.isAmazon() ? "entitlement.AmazonPurchaseActivity" : "checkout.app.PurchaseActivity3";

		bintent.setComponent(new ComponentName(context.getPackageName(), s));
		context.startActivity(bintent);
		
	}
	

}

/*
 * Reads and writes scene and item models as XML, and packs whole scenes into zip archives and
 * unpacks them again. parseSceneModel walks pull-parser events to build frames and units, and
 * collects the asset names that load then passes to UnitAssets. serialize writes XML that the same
 * parser reads back, and parsePointData and the point overload of serialize mirror each other
 * attribute by attribute. performSaveToPath stores model.xml, thumbnails, audio, user-made
 * backgrounds, faces, bundled item files, animations and metadata under fixed entry names.
 * performLoadingFromPath first extracts bundled items and backgrounds to disk, then parses the
 * model, restores the other entries and ends with scene.onLoaded().
 */
package com.renlario.stickman.units;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.audio.AudioData;
import com.renlario.stickman.features.audio.AudioManager;
import com.renlario.stickman.features.background.BackgroundBitmapsHeap;
import com.renlario.stickman.features.background.BackgroundUtils;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.speed.SpeedPoint;
import com.renlario.stickman.utils.AudioUtils;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every member is static, and the only field is the log tag, so calls share no state beyond the
 * Scene passed in and app-wide singletons such as AudioManager and BackgroundBitmapsHeap.
 */
public class SceneHelper {

	private static final String TAG = "SceneHelper";

	/** Parses a single item model into a unit owned by the given frame */
	static Unit parseItemModel(final InputStream mInputStream, Frame ownerFrame) throws XmlPullParserException, IOException {
		
		// An item model holds one unit element followed by its point elements. If several unit
		// elements appear, the last one replaces the earlier ones, and each point is added to
		// whichever unit is current.
		final XmlPullParser xmlParser = Xml.newPullParser();

		// A null encoding lets the pull parser detect the encoding from the stream itself.
		xmlParser.setInput(mInputStream, null);
		
		Unit unit = null;
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType){
			/** The main tag, parsing of scene unit goes here */
			case XmlPullParser.START_TAG:
				String name = xmlParser.getName();
				if (name.equalsIgnoreCase("unit")){
					final String unitName = xmlParser.getAttributeValue("", "name");
					// The type attribute selects the Unit implementation through UnitsFactory, and
					// ownerFrame is passed so the unit is bound to its frame.
					unit = UnitsFactory.createInstance(xmlParser.getAttributeValue("","type"), ownerFrame);
					// get meta data.
					final String encodedMeta = xmlParser.getAttributeValue("", "meta");
					// serialize stores meta URL-encoded, so it is decoded as UTF-8 here; an absent
					// or empty attribute leaves the unit's metadata as created.
					if (!TextUtils.isEmpty(encodedMeta)) {
						unit.setMetadata(URLDecoder.decode(encodedMeta, "UTF-8"));
					}
					unit.setName(unitName);
				} else if ("point".equalsIgnoreCase(name)) {
					unit.addPoint(parsePointData(xmlParser, unit));
				}
			}
			/** Get the next event */

			eventType = xmlParser.next();
		}
		// Null when the stream contains no unit element.
		return unit;
	}

	/** Used by both item and scene model parsing */
	private static UPoint parsePointData(XmlPullParser xmlParser, Unit unit) {
		// x, y and id are required: a missing x or y makes Float.parseFloat throw
		// NullPointerException, and a missing id makes Integer.parseInt throw
		// NumberFormatException.
		final float px = Float.parseFloat(xmlParser.getAttributeValue("", "x"));
		final float py = Float.parseFloat(xmlParser.getAttributeValue("", "y"));
		final int id = Integer.parseInt(xmlParser.getAttributeValue("", "id"));
		UPoint point = new UPoint(px, py);
		point.setId(id);
		point.setOwnUnit(unit);
		// Boolean.parseBoolean yields true only for "true" in any case, so an absent fixed
		// attribute means false; serialize writes fixed only when it is true.
		point.mFixed = Boolean.parseBoolean(xmlParser.getAttributeValue("", "fixed"));

		final String attachable = xmlParser.getAttributeValue("", "attachable");
		// Only the exact values "slave" and "master" are recognised; any other value, or none,
		// leaves mAttachable as UPoint created it.
		if ("slave".equals(attachable)) {
			point.mAttachable = UPoint.ATTACH.ATTACHABLE_SLAVE;
			final String enslavedTo = xmlParser.getAttributeValue("", "attached");
			if(!TextUtils.isEmpty(enslavedTo))  {
				// &-separated unit name & point id.
				String[] strings = enslavedTo.split("&");
				Preconditions.checkState(strings.length == 2);
				point.mAttachedId = Integer.parseInt(strings[1]);
				point.mAttachedUnitName = strings[0];
			}
		} else if ("master".equals(attachable)) {
			point.mAttachable = UPoint.ATTACH.ATTACHABLE_MASTER;
		}

		// A point that is not base must carry par, its parent id; without it, parseInt(null)
		// throws.
		final boolean base = Boolean.parseBoolean(xmlParser.getAttributeValue("", "base"));

		if(!base) {
			point.mParentId = Integer.parseInt(xmlParser.getAttributeValue("", "par"));
		} else {
			point.setBase(true);
		}

		// rotation constraints; a missing bound defaults to 0
		final String minRot = xmlParser.getAttributeValue("", "minRotation");
		final String maxRot = xmlParser.getAttributeValue("", "maxRotation");
		// Either bound alone marks the point constrained, and the missing bound becomes 0. So
		// minRotation="-0.5" with no maxRotation gives the range -0.5 to 0.
		if(minRot != null || maxRot != null) {
			point.setConstrained(true);
			if (minRot != null) {
				point.setMinRotation(Float.parseFloat(minRot));
			} else {
				point.setMinRotation(0);
			}
			if (maxRot != null) {
				point.setMaxRotation(Float.parseFloat(maxRot));
			} else {
				point.setMaxRotation(0);
			}
		}
		// This range check runs for every point, constrained or not. min must lie in [-π/2, 0] and
		// max in [0, π/2]: min -0.5 with max 1.0 passes, while min 0.2 throws AssertionError and
		// aborts the whole parse.
		if (point.getMinRotation() < -Math.PI / 2 || point.getMinRotation() > 0
				|| point.getMaxRotation() < 0 || point.getMaxRotation() > Math.PI / 2) {
			throw new AssertionError("Wrong point constraints: " + point);
		}
		
		// Absent kinstop parses as false, matching serialize, which writes it only when true.
		point.mKinematicStop = Boolean.parseBoolean(xmlParser.getAttributeValue("", "kinstop"));

		final String name = xmlParser.getAttributeValue("", "name");
		// An empty name leaves mSemanticName untouched, and serialize likewise skips it when
		// empty.
		if(!TextUtils.isEmpty(name)) {
			point.mSemanticName = name;
		}

		return point;
	}

	/** Gets the full name of all init resources to load, so {@link SceneHelper#loadResources(Set, UnitAssets, boolean)} can use that result */
	static Set<String> parseSceneModel(Scene scene, final InputStream mInputStream) throws Exception{

		// Holds asset names with any '#' suffix removed. Being a set, it lists each asset once
		// however many units use it.
		Set<String> unitNames = new HashSet<>();

		// mFrames is replaced, so frames from any earlier load are dropped before parsing.
		scene.mFrames = new ArrayList<>();

		final XmlPullParser xmlParser = Xml.newPullParser();

		xmlParser.setInput(mInputStream, null);

		// unit and frame hold the element currently open. Start tags set them; end tags hand them
		// on and clear them, so a unit must sit inside a frame and each point inside a unit.
		Unit unit = null;
		Frame frame = null;
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType){
			
			/**The main tag, parsing of scene unit goes here */
			case XmlPullParser.START_TAG:
				String name = xmlParser.getName();
				if ("unit".equalsIgnoreCase(name)){
					// The unit is given whichever frame element is currently open as its owner.
					unit = UnitsFactory.createInstance(xmlParser.getAttributeValue("","type"), frame);
					String unitName = xmlParser.getAttributeValue("", "name");

					// names without a scene prefix are taken from the common pack
					String extractedName = Scene.extractSceneName(unitName);
					// When Scene.extractSceneName finds no scene part, the name gets a "common:"
					// prefix, so a plain "ball" is stored as "common:ball". Names with a scene
					// part are kept as written.
					if(TextUtils.isEmpty(extractedName)) {
						unitName = "common:" + unitName;
					}

					unit.setName(unitName);
					// "common:ball#2" and "common:ball#3" both add "common:ball", so the asset is
					// loaded once for both units.
					unitNames.add(removeNumber(unitName));
					
					// get meta data.
					final String encodedMeta = xmlParser.getAttributeValue("", "meta");
					if (!TextUtils.isEmpty(encodedMeta)) {
						unit.setMetadata(URLDecoder.decode(encodedMeta, "UTF-8"));
					}
					
					// preload alpha
					final String alpha = xmlParser.getAttributeValue("", "alpha");
					if (!TextUtils.isEmpty(alpha)) {
						unit.setAlpha(Float.parseFloat(alpha), false);
					}
					
					// preload scale
					final String serOriginScale = xmlParser.getAttributeValue("", "scale");
					if (!TextUtils.isEmpty(serOriginScale)) {
						// Scale is written straight into mState rather than through a setter.
						unit.mState.mScale = Float.parseFloat(serOriginScale);
					}
					
					final String faceId = xmlParser.getAttributeValue("", "faceId");
					if (!TextUtils.isEmpty(faceId)) {
						int faceIdInt = Integer.parseInt(faceId);
						// -1 stands for no face. serialize omits faceId in that case, so both an
						// absent value and -1 leave the unit's face unset.
						if (faceIdInt != -1) {
							unit.setFaceId(faceIdInt);
						}
					}
					
					final String arrange = xmlParser.getAttributeValue("", "arrange");
					if (!TextUtils.isEmpty(arrange)) {
						unit.setArrange(Integer.parseInt(arrange));
					}
					
					// An absent flipped attribute parses as false, so the unit is explicitly set
					// unflipped.
					unit.setFlipped(Boolean.parseBoolean(xmlParser.getAttributeValue("", "flipped")));

					final String uState = xmlParser.getAttributeValue("", "state");
					if(!TextUtils.isEmpty(uState)) {
						unit.setAssetsState(Integer.parseInt(uState));
					}
				}
				else if ("point".equalsIgnoreCase(name))
				{
					unit.addPoint(parsePointData(xmlParser, unit));
				}
				else if ("frame".equalsIgnoreCase(name)){
					// Frame id is required, and parseInt throws if it is missing.
					final int id = Integer.parseInt(xmlParser.getAttributeValue("", "id"));
					frame = new Frame(scene, id);

					final String serializedBg = xmlParser.getAttributeValue("", "bg");
					if(!TextUtils.isEmpty(serializedBg)) {
						frame.mBgMove.deserialize(serializedBg);
					}

					final String serializedCam = xmlParser.getAttributeValue("", "camera");
					if(!TextUtils.isEmpty(serializedCam)) {
						frame.mCameraMove.deserialize(serializedCam);
					}

					final String bgName = xmlParser.getAttributeValue("", "bg_name");
					if(!TextUtils.isEmpty(bgName)) {
						frame.setBg(bgName);
					}
				} else if ("scene".equalsIgnoreCase(name)) {
					// load scene size
					String w = xmlParser.getAttributeValue("", "w");
					String h = xmlParser.getAttributeValue("", "h");
					if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
						// Scene size is looked up only when both w and h are present; otherwise
						// mSize keeps its prior value.
						scene.mSize = SceneSizes.findSize(Integer.parseInt(w), Integer.parseInt(h));
					}

					final String serializedFramesNum = xmlParser.getAttributeValue("", "interframes");
					// Without interframes, the count falls back to
					// StickmanApp.getSettings().INTERFRAMES_NUMBER[1].
					scene.mInterframesNum = TextUtils.isEmpty(serializedFramesNum)? StickmanApp.getSettings().INTERFRAMES_NUMBER[1] : Integer.parseInt(serializedFramesNum);


					// load speed points
					String json = xmlParser.getAttributeValue("", "pivot_points");
					if (!TextUtils.isEmpty(json)) {
						// pivot_points holds the Gson JSON array that serialize writes from
						// mSpeedModifier.mPoints.
						scene.mSpeedModifier.setPoints(StickmanApp.sGson.fromJson(json, SpeedPoint[].class));
					}

					// load mask effects
					String masks = xmlParser.getAttributeValue("", "masks");
					if (!TextUtils.isEmpty(masks)) {
						scene.mMasks.readFromJson(masks);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = xmlParser.getName();
				// Closing a unit adds it to the open frame. Closing a frame appends it to
				// scene.mFrames, so frames keep their document order.
				if (name.equalsIgnoreCase("unit")){
					frame.addUnit(unit);
					unit = null;
				} else if (name.equalsIgnoreCase("frame")) {
					scene.mFrames.add(frame);
					frame = null;
				}
				break;
			}
			/**Get the next event */
			eventType = xmlParser.next();
		}
		
		return unitNames;
	}

	/**
	 * Cuts at the first '#': "hero#2" gives "hero", "a#b#c" gives "a", and a name without '#'
	 * comes back unchanged.
	 */
	public static String removeNumber(String unitName) {
		return unitName.contains("#") ? unitName.split("#")[0] : unitName;
	}

	/**
	 * Produces the document parseSceneModel reads: a scene element carrying size, interframes,
	 * speed points and masks, then one frame element per frame, one unit per unit and one point
	 * per point. The text is returned in the StringWriter.
	 */
	static StringWriter serialize(Scene scene) throws IllegalArgumentException, IllegalStateException, IOException {
		final XmlSerializer xmlSerializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();

		xmlSerializer.setOutput(writer);
		// The XML declaration is written with encoding UTF-8 and standalone set to true.
		xmlSerializer.startDocument("UTF-8", true);

		xmlSerializer.startTag("", "scene");

		xmlSerializer.attribute("", "version_code", EnvUtils.getVersionCode() + "");
		xmlSerializer.attribute("", "w", scene.mSize.w + "");
		xmlSerializer.attribute("", "h", scene.mSize.h + "");
		xmlSerializer.attribute("", "interframes", scene.mInterframesNum + "");

		// speed points
		if (!scene.mSpeedModifier.isEmpty()) {
			xmlSerializer.attribute("", "pivot_points", StickmanApp.sGson.toJson(scene.mSpeedModifier.mPoints));
		}

		// mask effects
		if (!scene.mMasks.empty()) {
			xmlSerializer.attribute("", "masks", scene.mMasks.toString());
		}

		// iterate through frames
		for (Frame frame : scene.getFrames()) {
			// Frames whose id is -1 are left out of the saved model.
			if (frame.getId() == -1) {
				continue;
			}
			xmlSerializer.startTag("", "frame");
			xmlSerializer.attribute("", "id", frame.getId() + "");

			xmlSerializer.attribute("", "bg", frame.mBgMove.serialize());
			xmlSerializer.attribute("", "camera", frame.mCameraMove.serialize());
			xmlSerializer.attribute("", "bg_name", frame.getBg());

			// iterate through units
			for (Unit unit : frame.getUnits()) {
				xmlSerializer.startTag("", "unit");
				xmlSerializer.attribute("", "name", unit.getName());
				// Meta is URL-encoded so arbitrary text survives as an attribute value;
				// parseSceneModel and parseItemModel decode it with UTF-8.
				String metaData = unit.getMeta() == null ?  null : unit.getMeta().toString();
				if (!TextUtils.isEmpty(metaData)) {
					// encode it for conveniance
					xmlSerializer.attribute("", "meta", URLEncoder.encode(metaData, "UTF-8"));
				}
				String type = unit.getType().toString();
				if (!TextUtils.isEmpty(type)) {
					xmlSerializer.attribute("", "type", type);
				}
				xmlSerializer.attribute("", "flipped", unit.isFlipped() + "");
				xmlSerializer.attribute("", "arrange", unit.getArrange() + "");
				xmlSerializer.attribute("", "scale", unit.getScale() + "");
				xmlSerializer.attribute("", "alpha", unit.getAlpha() + "");
				xmlSerializer.attribute("", "state", unit.getAssetsState() + "");

				// faceId is written only for a real face, mirroring the -1 check on load.
				if (unit.getFaceId() != -1) {
					xmlSerializer.attribute("", "faceId", unit.getFaceId() + "");
				}
				
				// iterate through unit's points
				for (UPoint point : unit.getPoints()) {
					serialize(xmlSerializer, point);
				}
				xmlSerializer.endTag("", "unit");
			}
			xmlSerializer.endTag("", "frame");
		}
		xmlSerializer.endTag("", "scene");
		xmlSerializer.endDocument();
		return writer;
	}
	
	/**
	 * Mirrors parsePointData. Either base="true" or par is written. fixed, kinstop and the
	 * rotation bounds appear only when set, so absent attributes parse back to the same state.
	 */
	public static void serialize(XmlSerializer serializer, UPoint point) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "point");
		serializer.attribute("", "id",  point.getId() + "");
		serializer.attribute("", "x",  point.x + "");
		serializer.attribute("", "y",  point.y + "");

		if (point.isBase()) {
			serializer.attribute("", "base", "true");
		} else {
			serializer.attribute("", "par", point.mParentId + "");
		}

		if (point.mFixed) {
			serializer.attribute("", "fixed", "true");
		}

		if (point.isConstrained()) {
			serializer.attribute("", "minRotation", point.getMinRotation() + "");
			serializer.attribute("", "maxRotation", point.getMaxRotation() + "");
		}

		if (point.mKinematicStop) {
			serializer.attribute("", "kinstop", "true");
		}

		if (point.mAttachable == UPoint.ATTACH.ATTACHABLE_SLAVE) {
			serializer.attribute("", "attachable", "slave");
			// A slave point must be a base point; otherwise checkState throws
			// IllegalStateException in the middle of writing the document.
			Preconditions.checkState(point.isBase());

			// The attached reference is written only while the host unit is enslaved, as "name&id"
			// (for example "hero&3"). Locale.US keeps the id in ASCII digits so parseInt can read
			// it back.
			if (SlavesRegistry.isEnslaved(point.getHostUnit())) {
				serializer.attribute("", "attached", String.format(Locale.US, "%s&%d", point.mAttachedUnitName, point.mAttachedId));
			}

		} else if (point.mAttachable == UPoint.ATTACH.ATTACHABLE_MASTER) {
			serializer.attribute("", "attachable", "master");
		}

		if (!TextUtils.isEmpty(point.mSemanticName)) {
			serializer.attribute("", "name", point.mSemanticName);
		}

		serializer.endTag("", "point");
	}

	/**
	 * Writes one zip whose entry names performLoadingFromPath looks up: model.xml, thumb.png,
	 * optional thumb_big.png, voice.wav or music plus an extension, _bgs/ archives, faces/, .ati
	 * items, animations.txt and metadata.txt. Returns the absolute path of the archive.
	 */
	private static String performSaveToPath(String savePath, @NonNull Bitmap thumb, @Nullable Bitmap thumbBig, Scene scene, boolean nullifyAudio) throws Exception {
		File archive = new File(savePath);
		if (archive.exists()) {
			Log.d(TAG, "Warning: overriding");
			archive.delete();
		}

		// try-with-resources closes the ZipOutputStream, which writes the zip directory, both on
		// success and when an entry fails.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
			// save scene model
			zos.putNextEntry(new ZipEntry("model.xml"));
			// writeSceneToXml flushes but does not close its writer, so zos stays open for the
			// entries that follow.
			writeSceneToXml(scene, zos);
			zos.closeEntry();

			// save thumb
			zos.putNextEntry(new ZipEntry("thumb.png"));
			// PNG is lossless, so Bitmap.compress ignores the quality value of 100.
			thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
			zos.closeEntry();

			// save thumb big
			if (thumbBig != null) {
				zos.putNextEntry(new ZipEntry("thumb_big.png"));
				thumbBig.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
			}

			// save sound data
			AudioManager audioMgr = AudioManager.getInstance();
			AudioData audioData = scene.mAudioData;
			// With nullifyAudio no audio is stored. Otherwise a recorded voice takes precedence
			// over selected music, so at most one audio entry is written.
			if (!nullifyAudio) {
				if (audioMgr.hasVoiceRecorded(audioData)) {
					zos.putNextEntry(new ZipEntry("voice.wav"));
					audioMgr.writeAudioBuffer(audioData, zos);
					zos.closeEntry();
				} else if (audioMgr.hasMusicSelected(audioData)) {
					final String ext = AudioManager.getMusicFormat(scene.mAudioData);
					// The entry is named "music" plus the format suffix; the loader finds it by
					// matching AudioUtils.SUPPORTED_FORMATS extensions.
					final ZipEntry musicEntry = new ZipEntry("music" + ext);
					zos.putNextEntry(musicEntry);
					audioMgr.writeMusic(zos, scene.mAudioData);
					zos.closeEntry();
				}
			}

			// A set, so a background shared by many frames is copied into the archive once.
			Set<String> usermadeBgNames = new HashSet<>();
			for (Frame frame : scene.getFrames()) {
				usermadeBgNames.add(frame.getBg());
			}
			for (String bgName : usermadeBgNames) {
				if (BackgroundData.getBgType(bgName) == BackgroundData.BG_TYPE.BG_USER_MADE) {
					File bgArchive = BackgroundData.findArchiveOfUsermade(bgName);
					// The loader extracts _bgs/ entries only when their names end in ".zip", into
					// StickmanApp.CUSTOM_BG_DIR_RO.
					ZipEntry ze = new ZipEntry("_bgs/" + Scene.extractOwnName(bgArchive.getName()));
					zos.putNextEntry(ze);
					try (FileInputStream in = new FileInputStream(bgArchive)) { IOUtils.copy(in, zos); }
					zos.closeEntry();
				}
			}

			// The face list goes into one JSON file, and each bitmap into faces/<id>.png, keyed by
			// the same id the loader uses.
			if (!scene.faces().mSet.isEmpty()) {
				String jsonString = scene.faces().makeJsonDescription();
				// put to an archive as a single json file.
				zos.putNextEntry(new ZipEntry("faces/faces.json"));
				// Written in the default charset, which is also the one the loader decodes
				// faces.json with.
				zos.write(jsonString.getBytes(Charset.defaultCharset()));
				zos.closeEntry();

				// put bitmaps as png
				for (Face f : scene.mFaces.mSet) {
					zos.putNextEntry(new ZipEntry("faces/" + f.mId + ".png"));
					f.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
					zos.closeEntry();
				}
			}

			Set<String> customItemNames = new HashSet<>();
			Set<String> externalItemNames = new HashSet<>();

			// Units with the "@" scene prefix are bundled as custom items under their own name,
			// without the '#' suffix. Prefixes containing '.' name external packs and keep the
			// full pack-qualified name. Other units, such as "common:" ones, are not bundled.
			for (Frame frame : scene.mFrames) {
				for (Unit unit : frame.getUnits()) {
					String name = unit.getName();
					String scenePath = Scene.extractSceneName(name);
					String remName = removeNumber(Scene.extractOwnName(name));

					if ("@".equals(scenePath)) {
						customItemNames.add(remName);
					} else if (scenePath.contains(".")) {
						externalItemNames.add(removeNumber(name));
					}
				}
			}

			for (String itemName : customItemNames) {
				// The writable custom-items dir is tried first, then the read-only one. A missing
				// file is logged and skipped, so the save still completes without that item.
				File file = new File(StickmanApp.getCustomItemsDir(), itemName + ".ati");
				if (!file.exists()) {
					file = new File(StickmanApp.getCustomROItemsDir(), itemName + ".ati");
				}

				if (!file.exists()) {
					Log.e(TAG, "custom item not found: " + itemName);
					continue;
				}

				ZipEntry ze = new ZipEntry(itemName + ".ati");
				zos.putNextEntry(ze);
				try (FileInputStream in = new FileInputStream(file)) { IOUtils.copy(in, zos); }
				zos.closeEntry();
			}

			// same for external items but with pack name
			for (String itemName : externalItemNames) {
				String packName = Scene.extractSceneName(itemName);
				String bodyName = Scene.extractOwnName(itemName);
				// The entry name packName/items/bodyName.ati is the same relative path under
				// getCustomROItemsDir where the loader extracts it, which is why that dir is
				// checked before the pack's own items dir.
				File file = new File(StickmanApp.getCustomROItemsDir(), packName + "/items/" + bodyName + ".ati");
				if (!file.exists()) {
					file = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.ITEMS), bodyName + ".ati");
				}
				if (!file.exists()) {
					Log.e(TAG, "external item not found: " + itemName);
					continue;
				}
				ZipEntry ze = new ZipEntry(packName + "/items/" + bodyName + ".ati");
				zos.putNextEntry(ze);
				try (FileInputStream in = new FileInputStream(file)) { IOUtils.copy(in, zos); }
				zos.closeEntry();
			}

			// serialize scene animations to the multiframe format
			// we don't write it if it's empty (no current unit has any animation)
			if (!scene.mUnitAnimations.isEmpty()) {
				FBFAnimation[] fbfAnims = getSceneAnimations(scene);

				zos.putNextEntry(new ZipEntry("animations.txt"));
				String s = StickmanApp.sGson.toJson(fbfAnims, FBFAnimation[].class);
				// The JSON is encoded with the default charset, and the loader decodes it with new
				// String, which uses the same default.
				IOUtils.copy(new ByteArrayInputStream(s.getBytes()), zos);
				zos.closeEntry();
			}

			// Metadata is created and filled from the scene on the first save only; later saves
			// reuse the existing object.
			if (scene.mMetadata == null) {
				scene.mMetadata = new SceneMetadata();
				scene.mMetadata.update(scene);
			}

			Log.d("Scene metadata", scene.mMetadata.toString());
			String metadata = scene.mMetadata.toString();
			zos.putNextEntry(new ZipEntry("metadata.txt"));
			IOUtils.copy(new ByteArrayInputStream(metadata.getBytes()), zos);
			zos.closeEntry();
		}
		return archive.getAbsolutePath();
	}

	/**
	 * Writes the serialized XML through an OutputStreamWriter and flushes without closing, so the
	 * caller's stream stays usable.
	 */
	private static void writeSceneToXml(Scene scene, OutputStream ous) throws Exception {
		StringWriter writer = serialize(scene);
		OutputStreamWriter out = new OutputStreamWriter(ous);
		out.write(writer.toString());
		out.flush();
	}

	/**
	 * Reverses performSaveToPath. Bundled .ati items and _bgs archives are written to the
	 * read-only dirs before the model is parsed, so they are on disk when load passes asset names
	 * to UnitAssets.
	 */
	public static void performLoadingFromPath(Scene scene, String sceneZipPath) throws Exception {
		// A missing archive fails with FileNotFoundException before any file is written.
		if (!FileUtils.exists(sceneZipPath)) {
			throw new FileNotFoundException("There is no " + sceneZipPath);
		}

		// The ZipFile only enumerates entry names; each entry's bytes are fetched separately
		// through ZipUtils by path and entry name.
		try (ZipFile bundleZip = new ZipFile(sceneZipPath)) {

		// first extract bundled custom items and usermade bgs into the read-only dirs
		Enumeration<? extends ZipEntry> entries = bundleZip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.getName().endsWith(".ati")) {
				// Entries with absolute, drive-style or ".." names are logged and skipped, so
				// "../x.ati" or "/x.ati" are never written outside the read-only items dir.
				if (!isContainedRelativePath(entry.getName())) {
					Log.e(TAG, "skipping entry: " + entry.getName());
					continue;
				}
				File itemTo = new File(StickmanApp.getCustomROItemsDir(), entry.getName());
				// Creates the parent directories, since external items arrive nested as
				// packName/items/.
				itemTo.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(itemTo);
				ByteArrayOutputStream fileData = ZipUtils.fetchFileAsByteArray(sceneZipPath, entry.getName());
				IOUtils.copy(new ByteArrayInputStream(fileData.toByteArray()), fos);
				IOUtils.closeQuietly(fos);
			} else if (entry.getName().endsWith(".zip") && entry.getName().startsWith("_bgs/")) {
				// For example "_bgs/sky.zip" becomes "sky.zip". replace removes every occurrence
				// of "_bgs/", so both the entry name and the stripped name are checked.
				String bgFileName = entry.getName().replace("_bgs/", "");
				if (!isContainedRelativePath(entry.getName()) || !isContainedRelativePath(bgFileName)) {
					Log.e(TAG, "skipping entry: " + entry.getName());
					continue;
				}
				File bgTo = new File(StickmanApp.CUSTOM_BG_DIR_RO, bgFileName);
				// Any existing background file of that name is deleted and recreated before the
				// copy.
				bgTo.delete();
				bgTo.createNewFile();
				FileOutputStream fos = new FileOutputStream(bgTo);
				ByteArrayOutputStream fileData = ZipUtils.fetchFileAsByteArray(sceneZipPath, entry.getName());
				IOUtils.copy(new ByteArrayInputStream(fileData.toByteArray()), fos);
				IOUtils.closeQuietly(fos);
			}
		}
		}

		// then load model
		ByteArrayOutputStream modelData = ZipUtils.fetchFileAsByteArray(sceneZipPath, "model.xml");
		// load parses the model and then loads assets with reload set to true.
		load(scene, new ByteArrayInputStream(modelData.toByteArray()));

		// load scene bg
		Bitmap sceneBg = ZipUtils.getBitmap(sceneZipPath, "bg.png");
		if (sceneBg != null) {
			String bgName = System.currentTimeMillis() + "";
			BackgroundUtils.wrapBitmapIntoArchive(sceneBg, null, bgName, true, Bitmap.CompressFormat.PNG);
			BackgroundBitmapsHeap.getInstance().put(bgName, sceneBg);
			bgName = "usermade:" + bgName;
			for (Frame frame : scene.getFrames()) {
				frame.setBg(bgName);
			}
		}

		AudioManager audioMgr = AudioManager.getInstance();
		AudioData audioData = scene.mAudioData;
		// voice.wav wins. Otherwise a file with any supported music extension is loaded, and with
		// none the scene is set to no audio.
		if (ZipUtils.hasFile(sceneZipPath, "voice.wav")) {
			Log.i(TAG, "loading voice");
			audioMgr.loadRecordedVoice(scene.mAudioData, sceneZipPath, "voice.wav");
		} else {
			Set<String> musicFiles = new HashSet<>();
			String[] fmts  = AudioUtils.SUPPORTED_FORMATS;
			for (String s : fmts) {
				musicFiles.addAll(ZipUtils.findWithExtension(sceneZipPath, s));
			}
			if (musicFiles.isEmpty()) {
				audioMgr.setModeNoAudio(scene.mAudioData);
			} else {
				Log.i(TAG, "loading music " + musicFiles.iterator().next());
				// iterator().next() runs twice on the same unmodified set, so the logged name and
				// the loaded name match.
				audioMgr.loadMusicFromArchive(sceneZipPath, musicFiles.iterator().next(), scene.mAudioData);
			}
		}

		// load faces
		if (ZipUtils.hasFile(sceneZipPath, "faces/faces.json")) {
			ByteArrayOutputStream fileData = ZipUtils.fetchFileAsByteArray(sceneZipPath, "faces/faces.json");
			// faces.json is decoded with the default charset, as it was written; each face then
			// gets its bitmap from faces/<id>.png.
			String facesJson = new String(fileData.toByteArray(), Charset.defaultCharset());
			Face[] faces = StickmanApp.sGson.fromJson(facesJson, Face[].class);
			for (Face f : faces) {
				f.mBitmap = ZipUtils.getBitmap(sceneZipPath, "faces/" + f.mId + ".png");
				scene.faces().registerFace(f);
			}
		}

		if (ZipUtils.hasFile(sceneZipPath, "animations.txt")) {
			ByteArrayOutputStream fileData = ZipUtils.fetchFileAsByteArray(sceneZipPath, "animations.txt");
			// Gson returns null for empty content, hence the null check before applying the
			// animations.
			FBFAnimation[] anims = StickmanApp.sGson.fromJson(new String(fileData.toByteArray()), FBFAnimation[].class);
			if (anims != null) {
				setSceneAnimations(scene, anims);
			}
		}

		if (ZipUtils.hasFile(sceneZipPath, "metadata.txt")) {
			ByteArrayOutputStream fileData = ZipUtils.fetchFileAsByteArray(sceneZipPath, "metadata.txt");
			// The whole metadata.txt text is handed to SceneMetadata.create.
			String id = new String(fileData.toByteArray());
			scene.mMetadata = SceneMetadata.create(id);
		}

		// Called last, once model, background, audio, faces, animations and metadata are all in
		// place.
		scene.onLoaded();
	}

	/**
	 * Accepts only relative names. Empty names, names starting with '/' or '\', names containing
	 * ':', and names with a ".." segment split on either slash return false. "pack/items/a.ati"
	 * passes, while "a/../../b.ati" and "C:x.ati" fail.
	 */
	private static boolean isContainedRelativePath(String name) {
		if (TextUtils.isEmpty(name) || name.startsWith("/") || name.startsWith("\\") || name.contains(":")) {
			return false;
		}
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Model first, then resources, because the asset names come from the parsed units.
	 */
	public static void load(Scene scene, InputStream is) throws Exception {
		final Set<String> assets  = loadModel(scene, is);
		loadResources(assets, scene.mUnitsAssets, true);
	}

	private static Set<String> loadModel(Scene scene, InputStream is) throws Exception {
		// parse stream to retrieve frames and units-node data
		return parseSceneModel(scene, is);
	}

	static void loadResources(Set<String> units, UnitAssets mUnitsAssets, boolean reload) throws Exception {
		UnitAssets.loadAssets(mUnitsAssets, units, reload);
	}

	// the item is either a custom item or an external item in a pack
	static Unit instantiateItem(Frame root, Manifest.Item item) throws Exception {
		Scene scene = root.getScene();
		ByteArrayOutputStream fileData = ZipUtils.fetchFileAsByteArray(item.getFullPath(), "model.xml");
		InputStream inputStream = new ByteArrayInputStream(fileData.toByteArray());
		Unit unit = parseItemModel(inputStream, root);
		// Kinematics use is taken from the item's manifest default rather than from the model
		// file.
		unit.mUseKinematics = item.mDefaultKinematics;

		if (item.mType == Manifest.Item.TYPE.CUSTOM) {
			scene.mUnitsAssets.loadCustomItemAssets(item.getFullName());
		} else if (item.mType == Manifest.Item.TYPE.EXTERNAL) {
			scene.mUnitsAssets.loadExternalPackAssets(item.getFullName());
		}

		// names without a prefix are treated as custom items
		if (!unit.getName().contains(":")) {
			unit.setName("@:" + unit.getName());
		}

		return unit;
	}
	
	/**
	 * Resolves the final archive name through StickmanApp.getSaveArchiveName, then delegates the
	 * actual writing.
	 */
	public static String performSave(@NonNull String savePath, @NonNull Bitmap thumb, @Nullable Bitmap thumbBig, Scene scene, boolean nullifyAudio) throws Exception {
		savePath = StickmanApp.getSaveArchiveName(savePath);
		return performSaveToPath(savePath, thumb, thumbBig, scene, nullifyAudio);
	}

	public static final String AUTOSAVED_BEFORE_PLAY = "aaa_autosaved";
	public static final String AUTOSAVED_CRITICAL = "~killed";

	private static FBFAnimation[] getSceneAnimations(Scene scene) {
		// Animations come out in the iteration order of mUnitAnimations' values, and JSON is
		// written in that order.
		ArrayList<FBFAnimation> fbfs = new ArrayList<>(scene.mUnitAnimations.size());
		fbfs.addAll(scene.mUnitAnimations.values());
		return fbfs.toArray(new FBFAnimation[0]);
	}

	private static void setSceneAnimations(Scene scene, @NonNull FBFAnimation[] animations) {
		for (FBFAnimation a : animations) {
			// Keyed by unitname, so a later animation for the same unit replaces an earlier one.
			scene.mUnitAnimations.put(a.unitname, a);
		}
	}

}

/*
 * Moves a bone's pictures in and out of an Android Bundle. The multi-frame form writes each
 * frame's PNG and SVG, plus one thumbnail, into a zip in the utility directory. It also stores a
 * JSON manifest of FrameDescr records, and unpackBonePictureData rebuilds a VectorBone from that
 * manifest and zip. The single-picture overloads save a bitmap and command stack to files and put
 * their paths, the padding and the edge values in the bundle.
 */
package com.renlario.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.renlario.stickman.editor2.fingerpaint.SVGHelper;
import com.renlario.stickman.editor2.fingerpaint.SVGSerializer;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.google.gson.Gson;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * tools for pictures transfer
 */
public class VectorBoneTools {

	public static Bundle packBonePictureData(VectorBone e, int edgeLength, int edgeId) throws Exception {
		Bundle zaza = new Bundle();
		List<CustomUnitIO.FrameDescr> manifest = new ArrayList<>();
		// The archive path is fixed, so each call deletes and replaces the previous archive.
		File outputZipFile = new File(BitmapUtils.sDefaultUtilDir, "picture.zip");

		if(outputZipFile.exists()) {
			outputZipFile.delete();
		}

		outputZipFile.createNewFile();

		ZipOutputStream out;
		out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(outputZipFile));
			// Ids are rebased so the smallest becomes 0: keys {2, 5} become entries frame0 and
			// frame3. An empty frame map makes Collections.min throw before anything is written.
			int min = Collections.min(e.mFrames.keySet());
			for (Map.Entry<Integer, VectorBone.PictureFrame> en: e.mFrames.entrySet()) {
				VectorBone.PictureFrame frame = en.getValue();
				int fid = en.getKey() - min;
				CustomUnitIO.FrameDescr d = new CustomUnitIO.FrameDescr();
				d.id = fid;
				{
					if (frame.mBitmap != null) {
						String zaEntry= "frame" + fid + ".png";
						ZipEntry entry = new ZipEntry(zaEntry);
						out.putNextEntry(entry);
						frame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.closeEntry();

						d.bm = zaEntry;
					}
				}
				{
					// An empty command stack writes no SVG entry, and the svg field stays unset in
					// the manifest.
					if (frame.mCommands != null && !frame.mCommands.isEmpty()) {
						String zaEntry= "frame" + fid + ".svg";
						ZipEntry entry = new ZipEntry(zaEntry);
						out.putNextEntry(entry);
						SVGSerializer.save(frame.mCommands, out);
						out.closeEntry();

						d.svg = zaEntry;
					}
				}
				d.xpad = frame.mXPad;
				d.ypad = frame.mYPad;
				// Compared with the original key, so only the active frame is flagged front.
				d.front = e.mActiveState == fid + min;
				manifest.add(d);
				out.flush();
			}
			// Only one thumbnail is stored for the whole bone, taken from the frame that first()
			// returns.
			if (e.first().mThumb != null) {
				ZipEntry entry = new ZipEntry("thumb.png");
				out.putNextEntry(entry);
				e.first().mThumb.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.closeEntry();
			}
		} finally {
			// Runs even when writing fails, so the stream is closed before the exception
			// propagates.
			IOUtils.closeQuietly(out);
		}

		String gsonString = new Gson().toJson(manifest.toArray(), CustomUnitIO.FrameDescr[].class);
		zaza.putString("pic_archive", outputZipFile.getAbsolutePath());
		zaza.putString("pic_archive_manifest", gsonString);
		zaza.putInt("edge_id", edgeId);
		zaza.putInt("edge_length", edgeLength);
		return zaza;
	}

	/**
	 * The bitmap goes to a file named edge_data first; note that edgeId precedes edgeLength here,
	 * the reverse of the multi-frame overload.
	 */
	public static Bundle packBonePictureData(Bitmap e, CommandStack cs, int xpad, int ypad, int edgeId, int edgeLength) throws IOException {
		String path = BitmapUtils.saveTo(e, BitmapUtils.sDefaultUtilDir, "edge_data");
		return packBonePictureData(path, cs, xpad, ypad, edgeId, edgeLength);
	}

	public static Bundle packBonePictureData(String path, CommandStack cs, int xpad, int ypad, int edgeId, int edgeLength) throws IOException {
		Bundle zaza = new Bundle();
		zaza.putString("path", path);
		if (cs != null && cs.size() > 0) {
			// A fixed file name, overwritten on every call, and written only when the stack has
			// commands.
			String svgResult = new File(BitmapUtils.sDefaultUtilDir, "azaza.svg").getAbsolutePath();
			SVGSerializer.save(cs, svgResult);
			zaza.putString("svg_path", svgResult);
		}
		zaza.putInt("edge_length", edgeLength);
		zaza.putInt("xpad", xpad);
		zaza.putInt("ypad", ypad);
		zaza.putInt("edge_id", edgeId);
		return zaza;
	}

	public static void unpackBonePictureData(VectorBone b, String manifestString, String zipPath) throws Exception {
		// Any frames already in the bone are discarded, and an empty manifest is rejected after
		// the reset.
		b.reset();

		CustomUnitIO.FrameDescr[] manifest = new Gson().fromJson(manifestString, CustomUnitIO.FrameDescr[].class);

		if (manifest.length == 0)
			throw new IllegalStateException();

		for (CustomUnitIO.FrameDescr frameDescr: manifest) {
			VectorBone.PictureFrame frame = new VectorBone.PictureFrame();
			b.mFrames.put(frameDescr.id, frame);

			if (!TextUtils.isEmpty(frameDescr.bm)) {
				frame.mBitmap = ZipUtils.getBitmap(zipPath, frameDescr.bm);
			}
			if (!TextUtils.isEmpty(frameDescr.svg)) {
				frame.mCommands = SVGHelper.readVectorCommandsFromString(
						ZipUtils.fetchFileAsByteArray(zipPath, frameDescr.svg).toString("UTF-8")).first;
			}
			// The single archived thumbnail is read again for every frame.
			frame.mThumb = ZipUtils.getBitmap(zipPath, "thumb.png");
			frame.mXPad = frameDescr.xpad;
			frame.mYPad = frameDescr.ypad;
		}
		// The active state is the first iterated key, not the frame flagged front in the manifest.
		b.mActiveState = b.mFrames.entrySet().iterator().next().getKey();
	}
}

/*
 * Turns a RecordedUnitClip into an XML document held in a StringWriter. The document has a
 * rec_clip root that carries the app version code and the clip name, then a states element with
 * one unit element per recorded state. Each unit element carries its list index as id, optional
 * URL-encoded meta and display attributes. It also holds its points, written through SceneHelper
 * relative to the state's base point.
 */
package com.renlario.stickman.units.clip;

import android.text.TextUtils;
import android.util.Xml;

import com.renlario.stickman.units.SceneHelper;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.UnitState;
import com.lansatro.commons.utils.EnvUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlSerializer;

public class ClipHelper {
  public static StringWriter serialize(RecordedUnitClip clip) throws IllegalArgumentException, IllegalStateException, IOException {
    XmlSerializer xml = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    xml.setOutput(writer);
    xml.startDocument("UTF-8", true);
    xml.startTag("", "rec_clip");
    xml.attribute("", "version_code", "" + EnvUtils.getVersionCode());
    xml.attribute("", "name", clip.mName);

    xml.startTag("", "states");
    for (int i = 0; i < clip.mStates.size(); ++i) {
      UnitState state = clip.mStates.get(i);
      xml.startTag("", "unit");
      xml.attribute("", "id", i + "");

      // Meta is written only when it is present and its text is non-empty, URL-encoded before it
      // is stored as an attribute value.
      String ser = (state.mMeta == null) ? null : state.mMeta.toString();
      if (!TextUtils.isEmpty(ser)) {
        xml.attribute("", "meta", URLEncoder.encode(ser, "UTF-8"));
      }

      xml.attribute("", "flipped", "" + state.mFlipped);
      xml.attribute("", "arrange", "" + state.mArrange);
      xml.attribute("", "scale", "" + state.mScale);
      xml.attribute("", "alpha", "" + state.mAlpha);
      xml.attribute("", "state", "" + state.mAssetsState);

      // points are stored relative to the base point
      float x = state.getBase().x;
      float y = state.getBase().y;
      for (UPoint p : state.mPoints) {
        // Each point is copied before it is offset, so the state's own points stay unchanged; e.g.
        // base (100, 50) and point (120, 40) serialize as (20, -10).
        UPoint actual = new UPoint(p);
        actual.x -= x;
        actual.y -= y;
        SceneHelper.serialize(xml, actual);
      }
      xml.endTag("", "unit");
    }

    xml.endTag("", "states");

    xml.endDocument();
    return writer;
  }
}

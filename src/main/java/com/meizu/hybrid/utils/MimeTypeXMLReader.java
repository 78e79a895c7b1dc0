/*
 * Loads one extension-to-MIME map per process from an asset XML and keeps it for reuse.
 * getMimeTypeMap parses on its first call under the instance lock, so concurrent callers wait and
 * all get the same map object. A failed read or parse leaves the map unset, so the next call tries
 * again.
 */
package com.meizu.hybrid.utils;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the MIME types of offline files from assets/mimetypes.xml: one
 * {@code <type extension="jpg" mime="image/jpeg"/>} element per extension (no dot, as in the path).
 */
public class MimeTypeXMLReader {

    private static final String ASSET_FILE = "mimetypes.xml";
    private static final String TAG_TYPE = "type";
    private static final String ATTR_EXTENSION = "extension";
    private static final String ATTR_MIME = "mime";

    private static MimeTypeXMLReader sInstance;

    private final Context mContext;
    private Map<String, String> mMimeTypeMap;

    private MimeTypeXMLReader(Context context) {
        // Holds the application context so the singleton does not keep an activity alive. It falls
        // back to the given context when getApplicationContext returns null.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized MimeTypeXMLReader getInstance(Context context) {
        // Only the first caller's context is used; later arguments are ignored.
        if (sInstance == null) {
            sInstance = new MimeTypeXMLReader(context);
        }
        return sInstance;
    }

    public synchronized Map<String, String> getMimeTypeMap() throws Exception {
        if (mMimeTypeMap == null) {
            Map<String, String> map = new HashMap<>();
            InputStream in = mContext.getAssets().open(ASSET_FILE);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "utf-8");
                // Walks every parse event up to the end of the document, looking only at start
                // tags named "type".
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && TAG_TYPE.equals(parser.getName())) {
                        String ext = parser.getAttributeValue(null, ATTR_EXTENSION);
                        String mime = parser.getAttributeValue(null, ATTR_MIME);
                        // Elements missing either attribute are skipped. For a repeated extension,
                        // the later element wins.
                        if (ext != null && mime != null) {
                            map.put(ext, mime);
                        }
                    }
                }
            } finally {
                in.close();
            }
            // Published only after a full parse, so a partly filled map is never returned.
            mMimeTypeMap = map;
        }
        return mMimeTypeMap;
    }
}

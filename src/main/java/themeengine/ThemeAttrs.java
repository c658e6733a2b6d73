package themeengine;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;

/**
 * Reads a theme XML by the paths of its elements, such as "/theme/preview/pic".
 */
public class ThemeAttrs {
    /**
     * The visitor must only read attributes: advancing the parser skips events and leaves the
     * tracked path wrong.
     */
    public interface Visitor {
        void visit(String path, XmlResourceParser parser);
    }

    /**
     * Moves the parser to the start tag at path and returns that tag's attributes; throws when the
     * document has no such tag.
     */
    public static TypedArray obtain(XmlResourceParser parser, String path, Resources res, int[] attrs)
            throws Exception {
        String at = "";
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            at = step(at, parser, type);
            // Returns at the first match, with the parser left on that tag.
            if (type == XmlPullParser.START_TAG && at.equals(path)) {
                return res.obtainAttributes(parser, attrs);
            }
        }
        throw new ThemeException("no " + path);
    }

    /** Hands every start tag whose path is one of paths to the visitor. */
    public static void walk(String[] paths, XmlResourceParser parser, Visitor visitor) throws Exception {
        String at = "";
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            at = step(at, parser, type);
            // An empty paths array visits nothing; every match is visited, not just the first.
            if (type == XmlPullParser.START_TAG && Arrays.asList(paths).contains(at)) {
                visitor.visit(at, parser);
            }
        }
    }

    /**
     * Push on a start tag, pop on an end tag: "/theme/preview" plus <pic> gives
     * "/theme/preview/pic", and </pic> returns to "/theme/preview".
     */
    private static String step(String at, XmlResourceParser parser, int type) {
        if (type == XmlPullParser.START_TAG) {
            return at + "/" + parser.getName();
        }
        if (type == XmlPullParser.END_TAG) {
            return at.substring(0, at.lastIndexOf('/'));
        }
        return at;
    }
}

/*
 * Loads a theme shipped as an APK and reads its metadata and resources. loadFromPackage opens an
 * installed package (sourceType 0) through createPackageContext, or for type 1 calls loadFromUri,
 * which accepts only file URIs, copies /android_asset/ files into files/themes first and builds
 * Resources over the APK by reflection. Both paths record themeFile and its modification time for
 * isUpToDate. Title, version, size range and previews come from the apus_theme XML via
 * getXmlParser and requireResources; after release both throw, so those readers fall back to
 * defaults or an empty list.
 */
package themeengine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.lanvavik.theme.i_moonlight_c70dc88875.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApkThemeLoader extends BaseTheme {
    /**
     * Set only when loading from an installed package, as the context whose Resources become
     * themeResources.
     */
    public Context packageContext;

    public Resources themeResources;
    /**
     * The APK the resources were built from; isUpToDate rejects the theme once this file is gone
     * or its lastModified differs from sourceModified.
     */
    public File themeFile;
    public long sourceModified;

    //释放之后置为true，不再提供资源
    public boolean released = false;

    /**
     * Maps XML names to ids found by getIdentifier, including 0 for names that do not exist, so
     * each name is looked up only once.
     */
    public SimpleCache<String, Integer> xmlIdCache = new SimpleCache<>();

    @Override
    public boolean isUpToDate() {
        if (this.themeFile == null) {
            return false;
        }

        //当前主题的资源丢失了
        if (!this.themeFile.exists()) {
            return false;
        }

        //时间不一致了，看上去不是同一份资源
        if (this.themeFile.lastModified() != this.sourceModified) {
            return false;
        }

        //主题来自已安装的包，判断安装路径的一致性
        if (source.sourceType == 0) {
            // A package that can no longer be found is ignored here, leaving the file checks above
            // to decide.
            try {
                PackageInfo themePi = context.getPackageManager().getPackageInfo(source.packageName, 0);
                if (null != themePi) {
                    File targetFile = new File(themePi.applicationInfo.publicSourceDir);
                    if (!this.themeFile.equals(targetFile)) {
                        return false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return true;
    }

    public final void loadFromUri() throws ThemeException {
        Resources res = context.getResources();
        try {
            Uri uri = source.uri;
            // Only file: URIs are supported; any other scheme, or a null path, ends in
            // ThemeException.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                File tmpfile = null;
                String path = uri.getPath();
                if (path != null) {
                    // Assets have no file path of their own, so they are copied out first; slashes
                    // are flattened, e.g. /android_asset/t/a.apk becomes
                    // files/themes/_android_asset_t_a.apk.apk.
                    if (path.startsWith("/android_asset/")) {
                        tmpfile = new File(this.context.getFilesDir(), "themes");
                        tmpfile.mkdirs();
                        tmpfile = new File(tmpfile, path.replace("/", "_") + ".apk");

                        // The class-wide lock serialises copies, since copyAssetTo reads and
                        // writes the static loadedUris set and loaders of the same asset write the
                        // same destination.
                        synchronized (BaseTheme.class) {
                            if (!copyAssetTo(tmpfile, uri)) {
                                throw new ThemeException();
                            }
                        }
                    } else {
                        tmpfile = new File(path);
                    }

                    this.themeFile = tmpfile;
                    this.sourceModified = this.themeFile.lastModified();
                    // AssetManager's constructor and addAssetPath are hidden platform API, so they
                    // are reached by reflection; any failure is wrapped in ThemeException by the
                    // catch below.
                    AssetManager themeAsset = AssetManager.class.getConstructor().newInstance();
                    AssetManager.class.getDeclaredMethod("addAssetPath", String.class).invoke(themeAsset, tmpfile.getAbsolutePath());
                    this.themeResources = new Resources(themeAsset, res.getDisplayMetrics(), res.getConfiguration());

                    return;
                }
                throw new ThemeException();
            }

            throw new ThemeException();
        } catch (Exception e) {
            // Every failure, including the ThemeExceptions thrown above, leaves as a
            // ThemeException wrapping the cause.
            throw new ThemeException(e);
        }
    }

    public ApkThemeLoader(ThemeSource source, Context context, ThemeOptions options) {
        super(source, context, options);
    }

    /**
     * 计算文件的MD5
     */
    public static String md5OfFile(File file) {
        // Returns null for a null, missing or non-regular file and on any read or digest error, so
        // null means the hash is unknown.
        if(null == file) return null;
        if(!file.exists()) return null;
        if(file.isFile()) {
            FileInputStream fis = null;
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                fis = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int byteCount;
                // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
                // ends exactly at the end of the file.
                while ((byteCount = fis.read(bytes)) > 0) {
                    digester.update(bytes, 0, byteCount);
                }
                byte[] digest = digester.digest();
                return toHex(digest);
            } catch (Exception e) {
                // ignored
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }
        return null;
    }

    /**
     * 把字节流转换为16进制字符串
     */
    public static String toHex(byte[] source) {
        StringBuffer hexStringBuffer = new StringBuffer();
        for (int i = 0; i < source.length; i++) {
            // Java bytes are signed; adding 256 maps them to 0..255 and the leading zero keeps two
            // digits each, e.g. bytes -1 and 10 give "ff0a".
            int value = source[i];
            if(value < 0) {
                value += 256;
            }
            if(value < 16) {
                hexStringBuffer.append("0");
            }
            hexStringBuffer.append(Integer.toHexString(value));
        }
        return hexStringBuffer.toString();
    }

    public void loadFromPackage() throws ThemeException {
        // Source types other than 0 and 1 load nothing, leaving themeResources null, so
        // requireResources throws later.
        switch (this.source.sourceType) {
            case 0:
                PackageManager pm = this.context.getPackageManager();
                try {
                    String pkg = this.source.packageName;
                    PackageInfo themePi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                    Signature[] signatures = null;
                    if (themePi.signatures != null && themePi.signatures.length > 0) {
                        signatures = themePi.signatures;
                    }

                    this.themeFile = new File(themePi.applicationInfo.sourceDir);
                    if (!this.themeFile.exists()) {
                        throw new ThemeException();
                    }

                    this.sourceModified = this.themeFile.lastModified();
                    // Flags 0 give a plain context for the theme package; its Resources are used
                    // directly as the theme's resources.
                    this.packageContext = this.context.createPackageContext(pkg, 0);
                    Resources pkgRes = this.packageContext.getResources();
                    if (pkgRes != null) {
                        this.themeResources = pkgRes;
                        return;
                    }
                    throw new ThemeException();
                } catch (Exception e) {
                    throw new ThemeException(e);
                }
            case 1:
                this.loadFromUri();
                return;
            default:
                return;
        }
    }

    @Override
    public int getVersion() {
        TypedArray a = null;

        try {
            int res = 1;
            // Reads attribute index 3 of ThemeStyleables.attrs on the /theme element; a missing
            // file or attribute, or a released loader, yields 1.
            a = ThemeAttrs.obtain(this.getXmlParser("apus_theme"), "/theme", this.requireResources(), ThemeStyleables.attrs);
            //尝试取对应值，取不到返回1
            res = a.getInt(3, res);

            return res;
        } catch (Exception e) {
            return 1;
        } finally {
            if (a != null) {
                a.recycle();
            }

        }
    }

    public Resources requireResources() throws ThemeException {
        if (this.released) {
            throw new ThemeException();
        } else if (this.themeResources == null) {
            throw new ThemeException("resources null");
        } else {
            return this.themeResources;
        }
    }

    public XmlResourceParser getXmlParser(String xmlName) throws ThemeException {
        if (this.released) {
            throw new ThemeException();
        } else {
            try {
                Integer xmlId;
                // apus_theme uses this app's compiled R id directly; other names are resolved by
                // getIdentifier in the package that owns that id within themeResources.
                if ("apus_theme".equals(xmlName)) {
                    xmlId = R.xml.apus_theme;
                } else {
                    // Lookup and insert happen under the cache lock, so concurrent callers see one
                    // consistent entry per name, 0 included.
                    synchronized (this.xmlIdCache) {
                        xmlId = this.xmlIdCache.get(xmlName);
                        if (xmlId == null) {
                            String packageName = this.requireResources().getResourcePackageName(R.xml.apus_theme);
                            xmlId = this.requireResources().getIdentifier(xmlName, "xml", packageName);
                            this.xmlIdCache.put(xmlName, xmlId);
                        }
                    }
                }

                // An id of 0 means getIdentifier found nothing, which ends in ThemeException.
                if (xmlId != null && xmlId != 0) {
                    return this.requireResources().getXml(xmlId);
                }
            } catch (Exception e) {
                throw new ThemeException(e);
            }
            throw new ThemeException();
        }
    }

    @Override
    public CharSequence getTitle() {
        TypedArray a = null;

        CharSequence title;
        try {
            a = ThemeAttrs.obtain(this.getXmlParser("apus_theme"), "/theme", this.requireResources(), ThemeStyleables.attrs);
            // Attribute index 1 of the /theme element; any failure, including a released loader,
            // returns null.
            title = a.getText(1);
        } catch (Exception e) {
            return null;
        } finally {
            if (a != null) {
                a.recycle();
            }

        }

        return title;
    }

    @Override
    public List<BaseTheme.BaseThemeItem> getPreviews() {
        final ArrayList<BaseTheme.BaseThemeItem> previews = new ArrayList<>();
        XmlResourceParser xml = null;

        try {
            xml = this.getXmlParser("apus_theme");
            // Each /theme/preview/pic element is passed to PreviewParser together with the
            // previews list; an error stops the walk, and whatever the list already holds is still
            // returned.
            ThemeAttrs.walk(
                    new String[]{
                            "/theme/preview/pic"
                    },
                    xml,
                    new PreviewParser(this, previews));
        } catch (Exception ex) {
            // ignored
        } finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (Exception e2) {
                    // ignored
                }

            }

        }
        return previews;
    }

    @Override
    public void release() {
        // The flag is checked and set under the lock, so only the first call goes on to close the
        // assets.
        synchronized (this) {
            if (this.released) {
                return;
            }

            this.released = true;
        }

        if (themeResources != null) {
            themeResources.getAssets().close();
        }
    }

    /**
     * Static record of asset URIs already copied; together with an existing destination file it
     * lets copyAssetTo skip the copy.
     */
    public static Set<Uri> loadedUris = new HashSet<>();

    public final boolean copyAssetTo(File dest, Uri uri) {
        if (dest.exists() && loadedUris.contains(uri)) {
            return true;
        }

        loadedUris.add(uri);
        // Copies into dest.tmp first, then either keeps an identical dest or renames the temp over
        // it, so a failed copy never touches dest.
        File tempFile = new File(dest.getParentFile(), dest.getName() + ".tmp");
        String assetName = uri.getPath();
        // 去掉 "/android_asset/" 前缀
        assetName = assetName.substring(15);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        AssetManager am = this.context.getAssets();
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = am.open(assetName);
            output = new FileOutputStream(tempFile);

            byte[] buffer = new byte[512];
            int size;
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
        } catch (Exception e) {
            tempFile.delete();
            return false;
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
                // ignored
            }

            try {
                if (output != null)
                    output.close();
            } catch (Exception e) {
                // ignored
            }
        }

        try {
            // Equal length and equal MD5 mean dest already holds these bytes, so it is left as is
            // and true is returned.
            if (dest.exists() && tempFile.length() == dest.length()) {
                String tempMD5 = md5OfFile(tempFile);
                String destMD5 = md5OfFile(dest);
                if(null != tempMD5 && tempMD5.equals(destMD5)) {
                    return true;
                }
            }
            return tempFile.renameTo(dest);
        } finally {
            // Removes the temp file when dest was kept or the rename failed; after a successful
            // rename the temp path no longer exists.
            tempFile.delete();
        }
    }

    //获取尺寸 初始值是1,-1
    public int[] getSizeRange() {
        // Attribute indexes 8 and 9 of the /theme element fill the two slots; each keeps its
        // default 1 or -1 when absent or on any error.
        int[] range = new int[]{1, -1};

        TypedArray a = null;

        try {
            a = ThemeAttrs.obtain(this.getXmlParser("apus_theme"), "/theme", this.requireResources(), ThemeStyleables.attrs);
            range[0] = a.getInt(8, range[0]);
            range[1] = a.getInt(9, range[1]);
        } catch (Exception e) {
            // ignored
        } finally {
            if (a != null) {
                a.recycle();
            }

        }

        return range;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Preview item whose icon is either preset or loaded on demand from iconResId in the theme's
     * resources; any failure, such as a released loader, gives null.
     */
    class ThemeIconProvider extends BaseTheme.BaseThemeItem {
        public ThemeIconProvider() {
        }

        @Override
        public Drawable getIcon() {
            if (this.icon != null) {
                return this.icon;
            } else {
                try {
                    return ApkThemeLoader.this.requireResources().getDrawable(this.iconResId);
                } catch (Exception e) {
                    return null;
                }
            }
        }
    }
}

// Stand-in for nl.xservices.plugins.FileProvider of the SocialSharing Cordova plugin, which an app
// installs beside this one. Only the member that CynofenPluginFacade calls is here.
package nl.xservices.plugins;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    /**
     * A content:// URI under the given authority, built from the file's absolute path.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}

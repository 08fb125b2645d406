/*
 * Tests the update flow. The base class's startServer is given options that decide what the update
 * check answers. The app's dialog leads to a DownloadService start, which each test runs
 * synchronously through buildIntentService().handleIntent(). sign sets, through Robolectric's
 * package manager, both the signature read from the downloaded APK at apk and the installed app's
 * signature. Whether an install activity is started then depends on whether the two match.
 */
package com.cynevia.FreeVPN;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.cynevia.FreeVPN.auto_update.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends StandInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * apkWithOtherSignatureIsDeleted expects the download of FreeVPN-2.apk to be saved at this
     * path.
     */
    private final File apk = new File(app.getFilesDir(), "FreeVPN-2.apk");

    @Before
    public void setUp() {
        // The update check runs as soon as it is started, so that its answer is on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The host's part: the downloaded APK and the installed app signed with these. */
    private void sign(String apkSignature, String appSignature) {
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{new Signature(apkSignature)};
        // getPackageArchiveInfo for this path will now return archive with its single signature.
        // The next line swaps the installed app's signatures in place.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(appSignature)};
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // sameVersionShowsNothing passes 1 and expects no dialog, so version 2 is what counts as
        // newer here.
        startServer("--update-checker", "--version-code", "2");
        FreeVPN activity = startApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work may be posted, so the main looper is run before the test reads the
        // started service.
        ShadowLooper.idleMainLooper();

        sign("0a1b", "0a1b");
        Robolectric.buildIntentService(DownloadService.class, shadowOf(activity).getNextStartedService()).handleIntent();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The length check shows that the whole 65536-byte download reached the file that the
        // install intent points to.
        assertEquals(64 * 1024, new File(install.getData().getPath()).length());
    }

    @Test
    public void apkWithOtherSignatureIsDeleted() throws Exception {
        startServer();
        sign("0a1b", "2c3d");
        // The intent is built by hand with only the url extra, so no update check or dialog is
        // involved.
        Intent download = new Intent(app, DownloadService.class).putExtra("url", "http://update.example/vpnweb/usavpn/FreeVPN-2.apk");
        Robolectric.buildIntentService(DownloadService.class, download).handleIntent();
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        startServer("--update-checker", "--version-code", "1");
        startApp();
        // Once PanelInfo is non-empty, the startup answers have been stored. Idling the main
        // looper then runs any posted dialog before the test asserts that none was shown.
        waitFor(() -> !Prefs.getInstance().get("PanelInfo").isEmpty());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

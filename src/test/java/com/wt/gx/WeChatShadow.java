/*
 * A Robolectric shadow that stands in for the WeChat SDK class named in @Implements. Its sendReq
 * stores each request in a static list and reports success without sending anything. setInstalled
 * adds a package record for "com.tencent.mm" to the shadow package manager, or removes it. The
 * added record's signature is read out of a class file that ships inside the SDK.
 */
package com.wt.gx;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The WeChat app as the SDK's API sees it: it records what the app sends. */
@Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
public class WeChatShadow {
    /**
     * Static and shared by every test in the JVM. Each sendReq call appends to it, and nothing
     * here clears it, so a test sees earlier requests unless it clears the list itself.
     */
    public static final List<BaseReq> sent = new ArrayList<>();

    /** Puts WeChat on the device as the SDK finds it (the package signed with WeChat's certificate, which the SDK carries), or takes it off. */
    public static void setInstalled(boolean installed) {
        if (!installed) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The resource name is resolved against WXAPIFactory's package, so this reads the raw
        // bytes of that SDK class file from the SDK jar.
        try (InputStream in = WXAPIFactory.class.getResourceAsStream("WXApiImplComm.class")) {
            byte[] buffer = new byte[8192];
            // Copies the bytes in 8192-byte chunks and stops when read returns -1 at end of
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        } catch (IOException e) {
            // An I/O failure fails the calling test at once rather than installing a package with
            // no signature.
            throw new AssertionError(e);
        }
        // ISO-8859-1 turns each byte into exactly one char, so hex text stored in the class file
        // shows up unchanged. The greedy [0-9a-f]+ takes the longest lowercase hex run that starts
        // with the prefix.
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
        if (!cert.find()) throw new AssertionError("no WeChat certificate in the SDK");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        // Signature(String) parses the matched hex text into the signature bytes.
        weChat.signatures = new Signature[]{new Signature(cert.group())};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    @Implementation
    protected boolean sendReq(BaseReq req) {
        // The SDK caller gets true back, so it treats the send as accepted.
        sent.add(req);
        return true;
    }
}

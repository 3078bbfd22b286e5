/*
 * Stand-in for Android's APK signature verifier, which cannot run on the host JVM (it links
 * against libcore internals). Android's own parser still reads the archive; the signers come from
 * its v1 (JAR) signature, verified with the JDK: every entry must be signed by the same
 * certificates. Tests that read APKs register it with @Config(shadows = ApkVerifier.class).
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkVerifier extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int certificates = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~certificates);
        if (info == null || (flags & certificates) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            List<Signature> signers = null;
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The signature is checked while the entry is read to its end.
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(java.io.OutputStream.nullOutputStream()); }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                List<Signature> entrySigners = new ArrayList<>();
                for (CodeSigner signer : codeSigners)
                    entrySigners.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                if (signers != null && !signers.equals(entrySigners)) return null;
                signers = entrySigners;
            }
            if (signers == null) return null;
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
            return info;
        } catch (Exception broken) {
            return null;
        }
    }
}

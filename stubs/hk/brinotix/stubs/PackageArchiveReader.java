/*
 * Stand-in for the phone's package archive reader, which Robolectric lacks for real files: a shadow
 * of the package manager whose getPackageArchiveInfo reads the package file itself, the package
 * name, version code and version name from its binary AndroidManifest.xml and the signing
 * certificates from its JAR signature. Registered for the start and the tests in
 * robolectric.properties.
 */
package hk.brinotix.stubs;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageArchiveReader extends ShadowApplicationPackageManager {
  @Implementation
  @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    try { return read(path); } catch (Exception unreadable) { return null; }
  }

  /** The package, versions and signers of a package file; throws if it is not a signed package. */
  public static PackageInfo read(String path) throws Exception {
    PackageInfo info = new PackageInfo();
    List<Signature> signers = new ArrayList<>();
    try (JarFile jar = new JarFile(path, true)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      byte[] xml;
      try (InputStream in = jar.getInputStream(manifest)) { xml = in.readAllBytes(); }
      manifest(ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN), info);
      // Every entry must be read for its signature to be checked; the manifest's signers count.
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
      }
      Certificate[] certificates = jar.getJarEntry("AndroidManifest.xml").getCertificates();
      if (certificates == null) throw new SecurityException("Unsigned package");
      for (Certificate certificate : certificates) signers.add(new Signature(certificate.getEncoded()));
    }
    info.signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers.toArray(new Signature[0]));
    return info;
  }

  /** Reads the manifest element's attributes from Android's binary XML. */
  private static void manifest(ByteBuffer xml, PackageInfo info) {
    List<String> strings = new ArrayList<>();
    for (int at = 8; at < xml.limit(); at += xml.getInt(at + 4)) {
      int type = xml.getShort(at) & 0xffff;
      if (type == 0x0001) strings = strings(xml, at);
      if (type != 0x0102 || !"manifest".equals(strings.get(xml.getInt(at + 20)))) continue;
      int attributes = at + 16 + (xml.getShort(at + 24) & 0xffff);
      for (int i = 0; i < (xml.getShort(at + 28) & 0xffff); i++) {
        int attribute = attributes + i * (xml.getShort(at + 26) & 0xffff);
        String name = strings.get(xml.getInt(attribute + 4));
        int raw = xml.getInt(attribute + 8), data = xml.getInt(attribute + 16);
        String text = raw >= 0 ? strings.get(raw) : (xml.get(attribute + 15) == 3 ? strings.get(data) : null);
        if ("package".equals(name)) info.packageName = text;
        if ("versionName".equals(name)) info.versionName = text;
        if ("versionCode".equals(name)) info.setLongVersionCode(text != null ? Long.parseLong(text) : data);
      }
      return;
    }
  }

  private static List<String> strings(ByteBuffer xml, int chunk) {
    int count = xml.getInt(chunk + 8);
    boolean utf8 = (xml.getInt(chunk + 16) & 0x100) != 0;
    int data = chunk + xml.getInt(chunk + 20);
    List<String> strings = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      int at = data + xml.getInt(chunk + 28 + i * 4);
      if (utf8) {
        at += (xml.get(at) & 0x80) != 0 ? 2 : 1;
        int length = xml.get(at) & 0xff;
        if ((length & 0x80) != 0) length = (length & 0x7f) << 8 | (xml.get(++at) & 0xff);
        byte[] bytes = new byte[length];
        xml.get(at + 1, bytes);
        strings.add(new String(bytes, StandardCharsets.UTF_8));
      } else {
        int length = xml.getShort(at) & 0xffff;
        if ((length & 0x8000) != 0) { length = (length & 0x7fff) << 16 | (xml.getShort(at + 2) & 0xffff); at += 2; }
        byte[] bytes = new byte[length * 2];
        xml.get(at + 2, bytes);
        strings.add(new String(bytes, StandardCharsets.UTF_16LE));
      }
    }
    return strings;
  }
}

package com.ixdalix.remote;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class) public class ProbeTest { @Test public void t() throws Exception {
  var input = android.content.pm.parsing.result.ParseTypeImpl.forDefaultParsing();
  var r = android.util.apk.ApkSignatureVerifier.verify(input.reset(), "/tmp/apk/player.apk", 1);
  System.out.println("R " + r.isError() + " " + r.getErrorMessage() + " " + r.getException());
  if (r.getException() != null) r.getException().printStackTrace(System.out);
}}

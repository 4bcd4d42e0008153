/*
 * Tests DecoderUtils with scripts loaded from the classpath. Validation returns an empty list for
 * the temperature script and one entry for a script without a decode function. Decoding loaded
 * script text and decoding through formatAndDecode with a path give the same JSON, and
 * formatAndDecode throws for the script without decode.
 */
package com.orange.lo.decoder.js.utils;

import static com.orange.decoder.csv.CsvDecoderTest.assertJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.orange.lo.decoder.js.exception.JsDecodingException;

import org.junit.Test;

public class DecoderUtilsTest {

  /**
   * The "source" value comes from the input JSON passed to the decoder.
   */
  static final String EXPECTED = "{\"temperature\":21.5,\"source\":\"dev1\",\"unit\":\"http://example.com/celsius\"}";

  @Test
  public void validatesAndDecodesScriptsOfTheClasspath() throws Exception {
    assertTrue(DecoderUtils.validateJavascript("decoders/temperature").isEmpty());
    assertEquals(1, DecoderUtils.validateJavascript("decoders/no-decode").size());
    String script = DecoderUtils.loadJavascriptFile("decoders/temperature");
    // decode takes the script text, while formatAndDecode on the next line takes the classpath
    // path.
    assertJson(EXPECTED, DecoderUtils.decode(script, "d7", "{\"source\":\"dev1\"}"));
    assertJson(EXPECTED, DecoderUtils.formatAndDecode("decoders/temperature", "d7", "{\"source\":\"dev1\"}"));
  }

  @Test(expected = JsDecodingException.class)
  public void formatAndDecodeReportsAScriptWithoutDecodeFunction() throws Exception {
    DecoderUtils.formatAndDecode("decoders/no-decode", "d7", "{}");
  }
}

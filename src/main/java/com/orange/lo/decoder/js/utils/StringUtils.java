package com.orange.lo.decoder.js.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class StringUtils {

  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private StringUtils() {}

  /**
   * Puts a decoding script on one line, safe inside a JSON string: its line comments are made block comments first,
   * so that nothing is commented out.
   *
   * @param script the decoding script
   * @return the script on one line, escaped for a JSON string
   */
  public static String formatDecodingScript(String script) {
    StringBuilder oneLine = new StringBuilder();
    boolean inBlockComment = false;
    for (String line : script.split("\r?\n|\r")) {
      int lineCommentStart = -1;
      char quote = 0;
      for (int i = 0; i < line.length() && lineCommentStart < 0; i++) {
        char c = line.charAt(i);
        if (inBlockComment) {
          inBlockComment = !line.startsWith("*/", i);
          i += inBlockComment ? 0 : 1;
        } else if (quote != 0) {
          i += c == '\\' ? 1 : 0;
          quote = c == quote ? 0 : quote;
        } else if (c == '"' || c == '\'') {
          quote = c;
        } else if (line.startsWith("/*", i)) {
          inBlockComment = true;
          i++;
        } else if (line.startsWith("//", i)) {
          lineCommentStart = i;
        }
      }
      if (lineCommentStart < 0) {
        oneLine.append(line);
      } else {
        oneLine.append(line, 0, lineCommentStart).append("/*")
            .append(line.substring(lineCommentStart + 2).replace("*/", "* /")).append("*/");
      }
      oneLine.append(' ');
    }
    String json = GSON.toJson(oneLine.toString().trim());
    return json.substring(1, json.length() - 1);
  }
}

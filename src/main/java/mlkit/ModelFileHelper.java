/*
 * Holds model directory name constants built from one shared pattern, plus the ModelOptions given
 * at construction. For example, "translate" yields "com.google.mlkit.translate.models".
 */
package mlkit;

import androidx.annotation.NonNull;

import diagnostics.TagLogger;

import options.ModelOptions;

public class ModelFileHelper {

  private static final TagLogger LOGGER = new TagLogger("ModelFileHelper", "");

  @NonNull
  public static final String TRANSLATE_MODEL_DIR = String.format(
          "com.google.mlkit.%s.models", "translate");
  @NonNull
  public static final String CUSTOM_MODEL_DIR = String.format(
          "com.google.mlkit.%s.models", "custom");
  /**
   * Package-private, unlike the two public directory names above.
   */
  static final String BASE_MODEL_DIR = String.format(
          "com.google.mlkit.%s.models", "base");

  private final ModelOptions options;

  public ModelFileHelper(@NonNull ModelOptions modelOptions) {
    options = modelOptions;
  }

}

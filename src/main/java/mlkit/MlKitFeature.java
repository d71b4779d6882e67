package mlkit;

import androidx.annotation.NonNull;

/** All of the possible features that this ML Kit SDK supports. */
public enum MlKitFeature {
  /**
   * Constants keep declaration order, so reordering them changes ordinal() and values().
   */
  @NonNull
  FACE_DETECTION,
  @NonNull
  SMART_REPLY,
  @NonNull
  TRANSLATE,
  @NonNull
  ENTITY_EXTRACTION,
  @NonNull
  TOXICITY_DETECTION;
}

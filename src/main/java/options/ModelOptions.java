package options;

/**
 * Options of a downloadable ML Kit model; ModelFileHelper holds one.
 */
public class ModelOptions {
}

package club.mimeren.equilibra;

/**
 * Valores del paquete de entrega.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "club.mimeren.equilibra";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "2.62";
    public static final String FLAVOR = "web";
    public static final boolean DE_PLAY = false;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}

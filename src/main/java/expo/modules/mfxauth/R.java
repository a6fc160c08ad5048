package expo.modules.mfxauth;

public final class R {
    private R() {
    }
}

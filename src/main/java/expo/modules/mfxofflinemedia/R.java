package expo.modules.mfxofflinemedia;

public final class R {
    private R() {
    }
}

package life.mf.wallet;

public final class R {
  private R() {}

  public static final class drawable {
    public static int mfcoin = 0x7f070060;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0d0005;

    private style() {}
  }
}

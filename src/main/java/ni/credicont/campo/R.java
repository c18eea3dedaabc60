package ni.credicont.campo;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_marca = 2131165277;
    public static int logo_iacgtech = 2131165278;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class style {
    private style() {}

    public static int Theme_Credicont = 2131624202;
  }
}

/**
 * Fixed-point trigonometry for the 3-D view. Angles are in degrees (any int),
 * results of sin, cos and fraction are 16.16 fixed point; angle() returns tenths
 * of a degree, 0..3599, with x growing along cos and y along sin.
 */
public final class TrigTable {
   private static int[] sines;
   private static double[] tangents;

   private static void build() {
      sines = new int[360];
      for (int i = 0; i < 360; i++) {
         sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 65536.0 + 0.5);
      }
      tangents = new double[451];
      for (int i = 0; i <= 450; i++) {
         tangents[i] = Math.tan(Math.toRadians(i / 10.0));
      }
   }

   public static int sin(int deg) {
      if (sines == null) {
         build();
      }
      return sines[(deg % 360 + 360) % 360];
   }

   public static int cos(int deg) {
      return sin(deg + 90);
   }

   public static int angle(int dx, int dy) {
      if (tangents == null) {
         build();
      }
      if (dx == 0 && dy == 0) {
         return 0;
      }
      long ax = Math.abs((long) dx);
      long ay = Math.abs((long) dy);
      double t = ax >= ay ? (double) ay / ax : (double) ax / ay;
      int lo = 0;
      int hi = 450;
      while (lo < hi) {
         int mid = (lo + hi) / 2;
         if (tangents[mid] < t) {
            lo = mid + 1;
         } else {
            hi = mid;
         }
      }
      if (lo > 0 && t - tangents[lo - 1] < tangents[lo] - t) {
         --lo;
      }
      int a = ax >= ay ? lo : 900 - lo;
      if (dx < 0) {
         a = 1800 - a;
      }
      if (dy < 0) {
         a = 3600 - a;
      }
      return a % 3600;
   }

   public static int distance(int dx, int dy) {
      return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
   }

   public static int fraction(int deg) {
      return (int) (Math.tan(Math.toRadians(deg)) * 65536.0);
   }
}

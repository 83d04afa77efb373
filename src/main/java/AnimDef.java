/**
 * Wall texture animation: frameCount frames, each a 1-based frame number of the SpriteBank.
 */
public final class AnimDef {
   byte frameCount;
   byte[] frames = new byte[22];
}

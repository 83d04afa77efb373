/**
 * Map of one mission: loaded by SceneGame.loadScene from scene<N>.zip; also holds the run-time counters.
 */
public final class GameMap {
   /**
    * Tiles are read as tiles[y][x] over pixelHeight rows and pixelWidth columns; width * 16 equals
    * pixelWidth * camera.tileSize.
    */
   int startX;
   int startY;
   int startHeading;
   int backgroundSprite;
   int skyTop;
   int skyBottom;
   int pixelWidth;
   int pixelHeight;
   int outsideLevel;
   int actorCount;
   int tintColor;
   int tintAmount;
   boolean tintFlag;
   int width;
   int height;
   int timeLimit;
   int missionType;
   int zoneLeft;
   int zoneTop;
   int zoneWidth;
   int zoneHeight;
   int bonus;
   byte[][] tiles;
   byte[][] collision;
   Actor[] actors;
   int allyTotal;
   int allyDone;
   int enemyTotal;
   int enemyDone;
   int elapsedTicks;
   boolean finished;
}

/**
 * Character profile: eight percentages, indexed by spriteSet.mode / player.profileIndex.
 */
public final class TerrainDef {
   short hpScale;
   short distanceScale;
   short costScale;
   short rewardScale;
   short unusedE;
   short fireChanceScale;
   short attackScale;
   short sightScale;
}

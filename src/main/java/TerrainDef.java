/**
 * Character profile: eight percentages, indexed by progress.character / player.character.
 */
public final class TerrainDef {
   /**
    * Each field is a percentage applied as value * scale / 100, so 100 leaves a value unchanged.
    */
   short hpScale;
   short damageScale;
   short costScale;
   short rewardScale;
   short missionPayScale;
   short fireChanceScale;
   short moveScale;
   short sightScale;
}

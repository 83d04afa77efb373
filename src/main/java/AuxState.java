/**
 * Auxiliary state kept by SceneGame; it has no members.
 */
public final class AuxState {
}

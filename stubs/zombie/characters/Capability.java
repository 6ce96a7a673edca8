/*
 * Stand-in for the game server's capability list: only the capability the mod's command requires.
 */
package zombie.characters;

public enum Capability {
    ManipulateMods
}

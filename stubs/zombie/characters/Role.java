/*
 * Stand-in for the game server's player role; the mod only passes it on to CommandBase.
 */
package zombie.characters;

public final class Role {
}

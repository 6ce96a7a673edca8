/*
 * Stand-in for the game server's client connection; the mod only passes it on to CommandBase.
 */
package zombie.core.raknet;

public final class UdpConnection {
}

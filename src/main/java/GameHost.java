/**
 * What the race canvas is started by: GameMIDlet, which hands itself to {@link RaceCanvas#init}.
 */
public interface GameHost {
}

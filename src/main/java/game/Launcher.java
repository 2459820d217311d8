package game;

/**
 * Started by main.startApp with the canvas that main built: it hands the game to the display
 * through main.showGame, which prepares, sizes and shows the canvas.
 */
final class Launcher {
    Launcher(main midlet, GameScreen canvas) {
        midlet.showGame();
    }
}

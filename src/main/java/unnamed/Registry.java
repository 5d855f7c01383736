package unnamed;

/** The type of GameScene.registry, which nothing assigns or reads. */
public class Registry {
}

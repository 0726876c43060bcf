package unnamed;

/** Empty: GameCanvas' static block creates one and nothing else uses it. */
final class Ui {}

package unnamed;
final class Ui {}

/*
 * Runs a confirm step chosen by the static ScreenController.mode and then resets that mode to 0,
 * while cancel always requests pending screen (0, 7). In mode 3, the handler moves the navigator
 * to state 14 when GameCanvas reports it unlocked and otherwise passes event 13 to the owning
 * controller.
 */
package unnamed;

final class CommandHandler implements Action {
   private ScreenController owner;

   CommandHandler(ScreenController controller) {
      this.owner = controller;
   }

   public final void perform() {
      if (ScreenController.mode == 1) {
         this.owner.navigator.enter(22);
      } else if (ScreenController.mode == 2) {
         GameCanvas.setPendingScreen(0, 7);
      } else if (ScreenController.mode == 3) {
         if (GameCanvas.isUnlocked()) {
            this.owner.navigator.pushState(14);
         } else {
            this.owner.handleEvent(13, (short)0);
         }
      }

      ScreenController.mode = 0;
   }

   public final void cancel() {
      GameCanvas.setPendingScreen(0, 7);
   }
}

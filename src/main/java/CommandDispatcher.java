/*
 * Turns LCDUI command selections on a ListScreen into that screen's key handling, so commands and
 * physical keys share one path through keyPressed. The left command becomes keySoftLeft and the
 * right command becomes keyFire. The owner's action command becomes keySoftRight and its help
 * command becomes key code 0.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandDispatcher implements CommandListener {

    /**
     * Public so that ListScreen.setRightLabel can swap in a new right command, which then maps to
     * keyFire.
     */
    public Command leftCommand;
    public Command rightCommand;
    private final ListScreen owner;

    public CommandDispatcher(
            ListScreen owner, Command leftCommand, Command rightCommand) {
        this.owner = owner;
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
    }

    /**
     * The checks run in order and the first command that matches wins; commands from a displayable
     * that is not a ListScreen are ignored.
     */
    public final void commandAction(Command command, Displayable d) {
        // Быстрая проверка.
        if (d == null || command == null) {
            return;
        }
        // Обрабатываем собственные команды.
        if (leftCommand != null && leftCommand.equals(command) && d instanceof ListScreen) {
        //Если левая софт-кнопка
            ((ListScreen) d).keyPressed(ListScreen.keySoftLeft);
        } else if (rightCommand != null && rightCommand.equals(command) && d instanceof ListScreen) {
        //Если правая софт-кнопка
            ((ListScreen) d).keyPressed(ListScreen.keyFire);
        } else if (owner.actionCommand != null && owner.actionCommand.equals(command) && d instanceof ListScreen) {
        //Если Option
            ((ListScreen) d).keyPressed(ListScreen.keySoftRight);
        } else if (owner.helpCommand != null && owner.helpCommand.equals(command) && d instanceof ListScreen) {
        //Если Help
            ((ListScreen) d).keyPressed(0);
        }
    }
}

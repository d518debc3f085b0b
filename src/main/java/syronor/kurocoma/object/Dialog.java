package syronor.kurocoma.object;

import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.model.DialogModel;

/**
 * Yes/no dialog a screen adds with add(dialog). It draws nothing itself: once added it hangs a
 * DialogModel (layout, black blocker, keys) at the end of that scene's model chain, so it is drawn
 * on top and gets touches first; remove() takes it away again.
 * Members are private and few: subclasses are anonymous classes inside the screens and use the
 * screens' own names unqualified.
 */
public class Dialog extends Sprite {
	private String dialogText;
	private DialogModel dialogModel;
	private boolean dialogRemoved = false;

	public Dialog(int priority, String message) {
		super(160, 80, null, priority);
		dialogText = message;
	}

	@Override
	public void onActivate(ModelBase model) {
		// Once only (changePriority adds again), and never after remove().
		if (dialogModel == null && !dialogRemoved) {
			ViewController c = model.getController();
			dialogModel = new DialogModel(c.getContext(), c, dialogText) {
				@Override
				public void onYes() {
					Dialog.this.onYes();
				}

				@Override
				public void onNo() {
					Dialog.this.onNo();
				}
			};
			model.addLeafModel(dialogModel);
		}
		super.onActivate(model);
	}

	/**
	 * Yes: closes the dialog. Overrides add their action before or after super.onYes().
	 */
	public void onYes() {
		remove();
	}

	public void onNo() {
		remove();
	}

	/**
	 * Closes the dialog; calling it again does nothing.
	 */
	@Override
	public void remove() {
		if (!dialogRemoved) {
			dialogRemoved = true;
			if (dialogModel != null && parent != null) {
				final DialogModel dm = dialogModel;
				final ModelBase host = parent;
				// Removes the parts now and, next frame, the black blocker and the keys.
				dm.remove();
				// Queued after that task, so the model leaves the chain in the same frame, once
				// the blocker is gone: the touch that closed the dialog cannot fall through.
				ViewController c = host.getController();
				c.addTask(c.new SimpleTask(0) {
					@Override
					public void run(Object self) {
						host.removeLeafModel(dm);
					}
				});
			}
		}
		super.remove();
	}
}

/*
 * A modal name-entry form with a title, a text field that starts with a default name, and decide
 * and back buttons. A caller blocks in waitForResult, which runs the form's update loop until
 * onCommand sets done. On decide, the text is checked for display width, forbidden characters and
 * emptiness. A failed check shows a message and keeps the form open. Any other activated component
 * cancels with a null result. An unchanged text returns the default name, and any other text
 * returns that text with a trailing marker.
 */
package app.filename;

import kairo.android.widget.Button;
import kairo.android.widget.Component;
import kairo.android.widget.Form;
import kairo.android.widget.TextInput;
import kairo.android.widget.TextView;
import kairo.android.util.Language;
import kairo.android.util.StringUtil;
import kairo.android.ui.IApplication;
import kairo.android.ui.MessageDialog;
import kairo.android.ui.Screen;

public final class FileNameDialog extends Form {

   /**
    * Characters rejected in a name; the error message also lists them, separated by spaces.
    */
   private char[] forbiddenChars;
   private String label;
   /**
    * Limit in width units, where a half-width character counts one and any other character counts
    * two.
    */
   private int maxLength;
   private TextView titleView;
   private TextInput nameInput;
   private Button decideButton;
   private Button backButton;
   public String result;
   /**
    * Set by onCommand to end the loop in waitForResult.
    */
   private boolean done;
   public String defaultName;
   public String originalText;
   private boolean backEnabled;
   private Screen owner;


   public FileNameDialog() {
      super();
      this.forbiddenChars = new char[]{'/', '|', '<', '>'};
      this.label = "名前";
      this.backEnabled = true;
   }

   public FileNameDialog(String title, String defaultName, int maxLength) {
      this();
      this.defaultName = defaultName;
      this.maxLength = maxLength;
      this.titleView = new TextView(title);
      this.nameInput = new TextInput(defaultName);
      this.decideButton = new Button("決定");
      this.backButton = new Button("戻る");
      // Snapshot of the initial field text, compared on decide to detect a name the user left
      // unchanged.
      this.originalText = this.nameInput.text;
      this.add(this.titleView);
      this.add(this.nameInput);
      this.add(this.decideButton);
      this.add(this.backButton);
   }

   public final String waitForResult(Screen screen) {
      // Before the dialog starts, polls every 100 ms while bit 1048576 of the screen state is set.
      while((screen.getState() & 1048576) != 0) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      this.owner = screen;
      // Reset so that a dialog reused after an earlier result runs its loop again.
      this.done = false;

      while(!this.done) {
         super.update();
         IApplication.waitFrame(1);
      }

      return this.result;
   }

   @Override
   public final void onCommand(Component component, int type) {
      // Only command type 1 is handled; every other type is ignored.
      if(type == 1) {
         if(component == this.decideButton) {
            // Newlines become spaces before the text is measured and checked.
            String name = this.nameInput.text.replace('\n', ' ');
            int width = 0;

            // Half-width characters count as one, all others as two.
            for (int i = 0; i < name.length(); ++i) {
               char ch = name.charAt(i);
               if (ch < 127 && ch >= 32 || ch > '\uff60' && ch <= '\uff9f') {
                  ++width;
               } else {
                  width += 2;
               }
            }

            // Later checks overwrite earlier codes, so empty (3) wins over a forbidden character
            // (2), which wins over too long (1); for example "ab" plus one kanji measures 4 and
            // fails a maxLength of 3.
            byte error = 0;
            if (width > this.maxLength) {
               error = 1;
            }

            for (int i = 0; i < this.forbiddenChars.length; ++i) {
               if (name.indexOf(this.forbiddenChars[i]) != -1) {
                  error = 2;
                  break;
               }
            }

            if (name.length() == 0) {
               error = 3;
            }

            if (error == 0) {
               this.result = name;
               if (this.result.equals(this.originalText)) {
                  this.result = this.defaultName;
               } else {
                  // A trailing \b marks a name that differs from the original text.
                  this.result += "\b";
               }

               // Removes the marker again when back is disabled, so the caller gets the plain
               // text.
               if (!this.backEnabled && this.result.endsWith("\b")) {
                  this.result = this.result.substring(0, this.result.length() - 1);
               }

               this.done = true;
            } else {
               // Each error path shows a message and returns without setting done, so the user can
               // try again.
               if (error == 1) {
                  MessageDialog messageBox = new MessageDialog(1, "ﾒｯｾｰｼﾞ");
                  int limit = this.maxLength;
                  if (Language.isJapanese()) {
                     // The limit is halved for the Japanese message; for example, a maxLength of
                     // 16 is shown as 8.
                     limit /= 2;
                  }

                  messageBox.setMessage(StringUtil.format(Language.translate("全角<0>文字以内にして下さい"), String.valueOf(limit)));
                  messageBox.show();
                  return;
               }

               String text;
               if (error == 2) {
                  MessageDialog messageBox = new MessageDialog(1, "ﾒｯｾｰｼﾞ");
                  text = "";

                  for (int i = 0; i < this.forbiddenChars.length; ++i) {
                     if (text.length() > 0) {
                        text = text + " ";
                     }

                     text = text + String.valueOf(this.forbiddenChars[i]);
                  }

                  messageBox.setMessage(StringUtil.format(Language.translate("システムの都合上 <0> は使えません"), text));
                  messageBox.show();
                  return;
               }

               if (error == 3) {
                  MessageDialog messageBox = new MessageDialog(1, "ﾒｯｾｰｼﾞ");
                  text = this.label;
                  messageBox.setMessage(StringUtil.format(Language.translate("<0>を入力して下さい"), text));
                  messageBox.show();
                  return;
               }

            }
         } else {
            // Any other component activated with type 1, including the back button, cancels with a
            // null result.
            this.result = null;
            this.done = true;
         }
      }
   }
}

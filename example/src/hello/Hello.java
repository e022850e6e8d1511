/*
 * Shows a form titled "Hello" holding the text "Hello, world" when the MIDlet starts; pausing and
 * destroying do nothing.
 */
package hello;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Hello extends MIDlet
{
	protected void startApp() {
		Form form = new Form("Hello");
		form.append("Hello, world");
		Display.getDisplay(this).setCurrent(form);
	}
	protected void pauseApp() {
	}
	protected void destroyApp(boolean unconditional) {
	}
}

package veldenia.ambi.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.ControlSettings;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkSettings;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Front end for the lamp blinking. It matches the UI for the blinking with the Bluetooth operations. It toggles
 * the lamp brightness until stopped.
 *
 */
class LampBlinker
{
   final GatewayInfo selection;

   private Timer timer;
   final Casa activity;
   private final BluetoothConnector connector;
   boolean animating;
   TimerTask blinkTask;
   /**
    * Last level applied. toggle only ever sets 0 or 1, so the exact comparison with 0 holds.
    */
   private float brightness;

   public LampBlinker(Casa a, GatewayInfo s)
   {
      activity = a;
      connector = activity.getBluetoothConnector();
      selection = s;
   }

   private void setBrightness(float f)
   {
      brightness = f;
      Unit unit = selection.getNetwork();
      if (unit != null) {
         unit.applyLevel(brightness);
      }
   }

   /**
    * Toggles the lamp's brightness.
    */
   final void toggle()
   {
      if (brightness == 0f)
      {
         setBrightness(1);
      }
      else
      {
         setBrightness(0);
      }
      animating = false;
   }

   /**
    * Lets the user enter a name for the lamp being blinked i.e. if it is in manage mode.
    */
   final void showNameDialog()
   {
      Casa currentActivity = activity;
      Unit unit = selection.getNetwork();
      // Renaming is offered only to managers and only when a unit exists. Otherwise a plain
      // message with cancel is shown.
      if (unit != null && selection.getNetworkInfo() != null && selection.getNetworkInfo().isManager())
      {
         LayoutInflater factory = currentActivity.getLayoutInflater();
         View myView = factory.inflate(R.layout.dialog_scene_name, null);
         EditText nameField = (EditText) myView.findViewById(R.id.scene_name);
         UiUtils.prepareTextField(currentActivity, nameField);
         String name = unit.name();
         if (name != null && name.length() > 0)
         {
            nameField.setText(name);
         }
         final androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.createDialog(currentActivity, R.string.devices_blinkingMessage, null, R.string.change_lamp_name, null,
               R.string.btn_ok, new RoleAssignDialogListener(this, nameField, unit), R.string.btn_cancel, new DialogCloseListener(this));
         builder.setView(myView);
         UiUtils.showDialog(currentActivity, "StartBlinker", builder, true);
      }
      else
      {
         UiUtils.showMessage(activity, "StartBlinker", R.string.devices_blinkingMessage, -1, null, R.string.btn_cancel,
               new DismissClickListener(this));
      }
   }

   private void startBlinking()
   {
      // An existing timer means blinking is already scheduled, so repeated calls do not stack
      // timers.
      if (timer != null)
      {
         return;
      }
      timer = new Timer();
      blinkTask = new ScheduledActionTask(this);
      int delay = 1300;
      Network2 netInfo = selection.getNetworkInfo();
      if (netInfo != null) {
         NetworkSettings settings = netInfo.getOrCreateSettings();
         if (settings != null) {
            ControlSettings control = settings.getControl();
            if (control != null) {
               // Add 500 ms to control duration to give us room to blink.
               delay = (int)Math.round((control.getTapDuration() / 100.0 + 0.5) * 1000);
            }
         }
      }
      // Timer blinking is used only when the connector cannot send. Otherwise the lamp is driven
      // by commands.
      if (!connector.canSend(selection))
      {
         timer.schedule(blinkTask, 0, delay);
      }
   }

   final void stop()
   {
      // The off command is sent only when sending is possible. The timer is released either way.
      if (connector.canSend(selection))
      {
         connector.sendIntCommand(selection, 0, null);
      }

      releaseTimer();
   }

   private void releaseTimer()
   {
      if (blinkTask != null)
      {
         blinkTask.cancel();
         blinkTask = null;
      }

      if (timer != null)
      {
         // Purge drops cancelled tasks before the timer itself is cancelled.
         timer.purge();
         timer.cancel();
         timer = null;
      }

      animating = false;
   }

   /**
    * Starts the lamp blinking using Bluetooth communication if possible. Otherwise use timer-based blinking.
    * Brightness follows a square wave. Once it has been turned on using this method, it will have to be turned off.
    */
   public void start()
   {
      // Uses the Bluetooth command when possible. Otherwise it shows the dialog and blinks by
      // timer, starting from off.
      if (connector.canSend(selection))
      {
         connector.sendIntCommand(selection, 60, new BluetoothConnectCallback(this));
      }
      else
      {
         showNameDialog();
         setBrightness(0);
         startBlinking();
      }
   }

}

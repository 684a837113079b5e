// Stand-in for the Siemens M55's vibrator (com.siemens.mp.game.Vibrator), a device of the phone
// that no package registry serves. It only shows on standard output when the phone would vibrate.
package com.siemens.mp.game;

public class Vibrator
{
  public static void startVibrator()
  {
    System.out.println("Vibrator: on");
  }

  public static void stopVibrator()
  {
    System.out.println("Vibrator: off");
  }
}

// Stand-in for Mobvista's Frame (no registry serves its SDK): a group of campaigns shown together;
// nothing reads its campaigns.
package com.mobvista.msdk.out;

public class Frame {
}

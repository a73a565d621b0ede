/*
 * A submersion screen whose whole behaviour is inherited from PageWeb.
 */
package com.lanvitix.predict.mypredict;

public class Submertion extends PageWeb {
}

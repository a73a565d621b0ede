/*
 * A flood screen whose whole behaviour is inherited from PageWeb.
 */
package com.lanvitix.predict.mypredict;

public class Inondation extends PageWeb {
}

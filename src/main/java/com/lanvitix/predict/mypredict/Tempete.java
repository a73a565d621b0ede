/*
 * A storm screen whose whole behaviour is inherited from PageWeb.
 */
package com.lanvitix.predict.mypredict;

public class Tempete extends PageWeb {
}

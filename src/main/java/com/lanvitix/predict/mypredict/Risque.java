/*
 * A screen whose whole behaviour is inherited from PageWeb; Main gives it a userId to append.
 */
package com.lanvitix.predict.mypredict;

public class Risque extends PageWeb {
}

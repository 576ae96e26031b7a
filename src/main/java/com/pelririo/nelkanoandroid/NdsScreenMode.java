/*
 * Selects whether both NDS screens or only the top or bottom one are shown.
 */
package com.pelririo.nelkanoandroid;

enum NdsScreenMode {
  BOTH,
  TOP,
  BOTTOM
}

/*
 * Interface languages, each paired with the label shown for it.
 */
package com.pelririo.nelkanoandroid;

enum UiLanguage { EN("English"), ES("Español"); final String label; UiLanguage(String label){this.label=label;} }

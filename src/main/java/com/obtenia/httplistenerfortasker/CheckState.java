/*
 * Three states for a yes-or-no answer that may not be known yet.
 */
package com.obtenia.httplistenerfortasker;

enum CheckState {
	UNCHECKED, NO, YES
}

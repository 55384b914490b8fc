/*
 * Raw LinkedList subtype that adds no members, so it behaves exactly like LinkedList.
 */
package com.valtarex.plugin.utils.parser;

import java.util.LinkedList;

public class MutiValuedList
extends LinkedList {
}

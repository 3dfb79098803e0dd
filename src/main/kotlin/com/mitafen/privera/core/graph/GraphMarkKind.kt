/*
 * Names the kinds of point a GraphMark carries in its kind field.
 */
package com.mitafen.privera.core.graph

enum class GraphMarkKind { MAX, MIN, INFLECTION, SEGMENT_END, HOLE, EDGE, VERTEX, POINT }

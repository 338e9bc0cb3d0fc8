// Stand-in for Compose Material's Typography and Shapes (androidx.compose.material, not served): only
// the types that the theme tokens hold; no member of them is called.
package androidx.compose.material

class Typography

class Shapes

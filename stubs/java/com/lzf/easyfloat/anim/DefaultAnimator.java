// Stand-in for the EasyFloat float-window library (served by no registry reached here): the default
// show/hide animator. This stand-in plays no animation.
package com.lzf.easyfloat.anim;

public class DefaultAnimator {
}

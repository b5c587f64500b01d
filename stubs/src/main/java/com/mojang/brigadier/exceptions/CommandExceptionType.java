// Stand-in for Mojang brigadier (not available here): a small working command parser, only the members this project calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}

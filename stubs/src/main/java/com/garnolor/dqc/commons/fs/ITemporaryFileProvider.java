// Stand-in for the host platform's provider of temporary files (the project only names the type).
package com.garnolor.dqc.commons.fs;

public interface ITemporaryFileProvider {
}

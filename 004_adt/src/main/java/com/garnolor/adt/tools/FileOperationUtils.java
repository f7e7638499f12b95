package com.garnolor.adt.tools;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A set of utility methods for file operations (such as File copy, Move, Delete ..)
 */
public class FileOperationUtils {

  /**
   * Resolves source/target path
   *
   * @param path            source/target path string
   * @param taskContext  task execution context
   * @return resolved source/target resource
   * @throws ResourcePathException
   */
  public static IResource resolvePathToContext(String path, IEwfTaskExecutionContext taskContext) throws ResourcePathException {
    // Null and empty paths are rejected before resolution; whitespace-only paths are not.
    if (path == null || path.isEmpty()) {
      throw new ResourcePathException("Source or target path is empty");
    }

    return taskContext.getExecutionContext().resolveConfigResource(path);
  }
  /**
   * Method to find all the files that matches the given mask
   * @param pathMask - a string that is wildcard mask like C:\s*\*.eds, but can contain recursive masks as well, like C:\**\*.*
   * @param taskContext - an environment context
   * @return a list of the files which are satisfying the given mask
   * @throws ResourcePathException - in case the path cannot be resolved
   * @throws IOException - in case an error occurs
   */
  public static List<IResource> findResourcesByPathMask(String pathMask, IEwfTaskExecutionContext taskContext) throws IOException,
    ResourcePathException {
    // Splits the mask into a fixed base directory and one regex per path level starting at the
    // first wildcard.
    String basePath = getPathWithoutRegex(pathMask);
    String[] regexArray = prepareRecursiveRegexAsLevels(pathMask);
  
    IResource srcRes = resolvePathToContext(basePath, taskContext);
  
    List<IResource> out = new LinkedList<IResource>();
    // With no wildcard, the mask names a single resource, returned only if it exists.
    if (regexArray.length == 0) {
      if (srcRes.exists()) {
        out.add(srcRes);
      }
    } else {
      addResourcesByPathRegex(srcRes, out, 0, regexArray);
    }
    return out;
  }
  
  
  /*
   * Recursive method for construction of files list to copy/delete/etc..
   */
  private static void addResourcesByPathRegex(IResource node, List<IResource> out, int level, String[] regexSplit) throws IOException {
    if (!node.exists()) {
      // A missing base yields an empty result instead of an error.
      return; //non-existent source file should be neglected
    }
     
    for (IResource child : node.listResources()) {
      // Each level's regex matches one path segment; only the last level adds results.
      if (child.getName().matches(regexSplit[level])) { //fills the files list
        if (level < regexSplit.length - 1) {
          // Intermediate matches descend only into directories, so files matching a middle level
          // are dropped.
          if (child.isDirectory()) {
            addResourcesByPathRegex(child, out, level + 1, regexSplit);
          }
        } else {
          out.add(child);
        }
      }
    }
  }
  
  /**
   * Provides a recursive walking through a folder to find a file by its name bu mask.
   * The mask is a general mask - not a regex and not including the path, but only the file name
   * So the function will find any file that corresponds to the given mask.
   * The search can be done with the or without the directories recursive search
   *
   * @param nameMask - a file name mask
   * @param dir - a directory to search in, not a file
   * @param recursive - indicates if the search goes through the sub-folders of the passed directory or not.
   * @return a list of the files that correspond to the given name mask
   * @throws IOException
   * @throws ResourcePathException
   */
  public static List<IResource> findFilesByNameMask(String nameMask, IResource dir, boolean recursive) throws IOException, ResourcePathException {
    List<IResource> out = new LinkedList<IResource>();
    // The mask is converted to a full-match regex on the file name only.
    Pattern nameRegex = Pattern.compile(StringUtil.wildcardToRegexStrict(nameMask));
    addFilesByNameRegex(dir, nameRegex, recursive, out);
    return out;
  }
  
  
  /*
   * Recursive method for construction of files list to copy or delete
   */
  private static void addFilesByNameRegex(IResource node, Pattern nameRegex, boolean recursive, List<IResource> out) throws IOException {
    if (!node.isDirectory()) {
      return;
    }
    
    for (IResource child : node.listResources()) {
      // Only files are collected; directories are traversed but never returned.
      if (child.isFile() && nameRegex.matcher(child.getName()).matches()) {
        out.add(child);
      }
      if (child.isDirectory() && recursive) {
        addFilesByNameRegex(child, nameRegex, recursive, out);
      }
    }
  }
  
  /*
   * Method replaces the windows-specific backslash with universal slash, keeping
   *  the leading UNC network path prefix.
   */
  public static String convertPathSeparators(String path) {
    // Keeps a leading UNC "\\" intact; for example, "\\host\a\b" becomes "\\host/a/b".
    if (path.startsWith("\\\\")) {
      return "\\\\" + path.substring("\\\\".length()).replace("\\", "/");
    } else {
      return path.replace("\\", "/");
    }
  }
  
  /**
   * Method that cuts out the regexes from the given path and returns path without regex part
   */
  public static String getPathWithoutRegex(String mask) {
    
    String basePath = FileOperationUtils.convertPathSeparators(mask);
    boolean trimAfterLastSlash = false;
    
    // Despite its name, this is the first wildcard, which cuts the path before any pattern.
    int lastOccurrence = basePath.indexOf("*");
    
    if (lastOccurrence >= 0) {
      basePath = basePath.substring(0, lastOccurrence);
      trimAfterLastSlash = true;
    }
    
    lastOccurrence = basePath.indexOf("?");
    if (lastOccurrence >= 0) {
      basePath = basePath.substring(0, lastOccurrence);
      trimAfterLastSlash = true;
    }      
    
    // Cuts back to the last slash so a partial segment is dropped; for example, "dir/ab*.txt"
    // becomes "dir/".
    if (trimAfterLastSlash) {
      lastOccurrence = basePath.lastIndexOf("/");
      basePath = basePath.substring(0, lastOccurrence + 1);
    }
    
    if (basePath.isEmpty()) {
      // A mask with no fixed directory part resolves against ".".
      basePath = "."; // corresponding to the scanner process running place.
    }  
    return basePath;
  }
  
  /**
   * Method to prepare regex strings array for subfolders recognized as a pattern
   */
  public static String[] prepareRecursiveRegexAsLevels(String mask) {
    mask = FileOperationUtils.convertPathSeparators(mask);
    String[] maskSplit = mask.split("/");
    
    int index = 0;
    //Finds the first level of the given path that contains wildcard symbols
    for (; index < maskSplit.length; index++) {
      if (!(maskSplit[index].contains("*") || maskSplit[index].contains("?"))) {
        continue;
      } else {
        break;
      }
    }
    
    // If no segment has a wildcard, index equals the length and the array is empty.
    String[] regexArray = new String[maskSplit.length - index];
    for (int i = index; i < maskSplit.length; i++) {
      regexArray[i - index] = StringUtil.wildcardToRegexStrict(maskSplit[i]);
    }     
    
    return regexArray;
  }
  
  /**
   * This method checks the lower resource for being a child for the higher resource having a reference to the latter.
   */
  public static boolean checkExcludes(IResource lowerFile, IResource higherFile) {
    // Normalizes "/./" and appends "/" so "a/bc" is not taken as inside "a/b"; a path equal to the
    // other also matches.
    return lowerFile
      .getPath()
        .
      toString()
        .
      replace("/./", "/")
        .
      concat("/")
        .
      startsWith(
      higherFile
        .getPath()
        .
      toString()
        .
      replace("/./", "/")
        .
      concat("/")
    );
  }
  
  /**
   * This methods checks the relationship between a target file and a list of sources
   */
  public static boolean checkRelationship(List<IResource> sourceList, IResource trgFile) {
    for (IResource f : sourceList) {
      // True if the target lies in or equals any source.
      if (checkExcludes(trgFile, f)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * This method check the existence and overwrite condition for a certain file.
   */
  public static void checkOutputFile(IResource target, boolean overwriteFlag) throws IOException {
    // With overwrite enabled, an existing file or directory is accepted without checks.
    if (target.exists() && !overwriteFlag) {
  
      if (target.isDirectory()) {
        throw new IOException("The file '" + target.getAbsolutePath() + "' is a directory, which prevents it to be used.");
      }
  
      throw new IOException("File '" + target.getAbsolutePath() + "' already exists.");
    }
  }
  
  public static void checkFolderExist(IResource file) throws IOException{
    if(!file.exists()){
      throw new IOException("Target folder " + file.getAbsolutePath() + " does not exist.");
    }
  }
}

// Stand-in for the worker renderer's class proto.JobFileIO (the renderer is not rebuilt): only what the listeners take.
package com.teldatro.iohub.modules.proto;

/**
 * The file side of a render job, handed to the listeners; they call none of its members.
 */
public class JobFileIO {
}

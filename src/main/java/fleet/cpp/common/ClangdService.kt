package fleet.cpp.common

import com.jetbrains.rhizomedb.LegacyEntity

import fleet.api.FileAddress
import fleet.api.HostId

/**
 * The clangd of one host, reachable by other parts of the plug-in through the entity store.
 */
interface ClangdService : LegacyEntity, ClangdApi {
  var api: ClangdApi

  override suspend fun getHostId(): HostId = api.getHostId()

  override suspend fun preprocess(file: FileAddress): ClangPreprocessResult = api.preprocess(file)

  override suspend fun notifyLoadGraph(path: String) = api.notifyLoadGraph(path)

  override suspend fun notifyLoadIndex(deletedPaths: List<String>, symbolsDirPath: String) = api.notifyLoadIndex(deletedPaths, symbolsDirPath)

  override suspend fun notifyIndexPartFinished(path: String) = api.notifyIndexPartFinished(path)
}
